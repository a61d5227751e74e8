/*
 * Paints the BoxHandler's current box as a translucent filled and outlined rectangle, and fades it
 * out after the drag ends. On each paint it reads the handler's status: IN draws at opacity 0.7,
 * and OUT draws nothing. Any other status lowers the remaining opacity by the decay and draws it.
 * dirty() keeps repaints coming while a box is shown or fading.
 */
package org.tornetro.graph.generic.box;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;

import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.overlay.Overlay;

public class BoxOverlay<T extends Comparable<T>> implements Overlay<T> {

	private static final ColorSpace CS = ColorSpace.getInstance(ColorSpace.CS_sRGB);
	private static final BasicStroke SINGLE = new BasicStroke(1);
	
	private final BoxHandler input;
	/**
	 * sRGB components, filled by setBorder and setFill and combined with the current alpha on each
	 * draw.
	 */
	private final float[] border = new float[3];
	private final float[] fill = new float[3];
	private float alpha = 0f;
	private float decay = 0.08f;
	private boolean dirty = false;
	private final int priority;
	
	public BoxOverlay(BoxHandler input) {
		this(input, new Color(0.2f, 0.2f, 0.2f), new Color(0.5f, 0.5f, 0.7f), 90);
	}
	
	public BoxOverlay(BoxHandler input, Color fill) {
		this(input, fill, new Color(0.5f, 0.5f, 0.7f), 90);
	}
	
	public BoxOverlay(BoxHandler input, Color fill, int priority) {
		this(input, fill, new Color(0.5f, 0.5f, 0.7f), priority);
	}
	
	public BoxOverlay(BoxHandler input, Color fill, Color border, int priority) {
		this.input = input;
		setFill(fill);
		setBorder(border);
		this.priority = priority;
	}
	@Override
	public int priority() {
		return priority;
	}
	public void setBorder(Color border) {
		border.getRGBColorComponents(this.border);
	}
	
	public void setFill(Color fill) {
		fill.getRGBColorComponents(this.fill);
	}
	
	@Override
	public void paint(Graphics2D g2d, Rectangle bounds) {
		if (input.status() == BoxStatus.IN) {
			alpha = 0.7f;
			drawBox(g2d, bounds);
			dirty = true;
		} else if (input.status() != BoxStatus.OUT && alpha > 0f) {
			alpha -= decay;
			if (alpha < 0f) {
				alpha = 0f;
				dirty = false;
			}

			drawBox(g2d, bounds);
		}
	}

	private void drawBox(Graphics2D g2d, Rectangle bounds) {
		Rectangle currentRectangle = clip(input.box(), bounds);
		g2d.setColor(new Color(CS, fill, alpha));
		g2d.fill(currentRectangle);
		g2d.setColor(new Color(CS, border, alpha));
		g2d.setStroke(SINGLE);
		g2d.draw(currentRectangle);
	}

	/**
	 * Replaces -1 values from BoxHandler with the bounds inset by one. For example, a VERTICAL box
	 * with y 20 and height 30, inside bounds 0,0,200,100, becomes 1,20,199,30.
	 */
	private Rectangle clip(Rectangle rectangle, Rectangle bounds) {
		int x = rectangle.x == -1 ? (int)bounds.getMinX() + 1 : rectangle.x;
		int y = rectangle.y == -1 ? (int)bounds.getMinY() + 1 : rectangle.y;
		int width = rectangle.width == -1 ? (int)bounds.getWidth() - 1 : rectangle.width;
		int height = rectangle.height == -1 ? (int)bounds.getHeight() - 1 : rectangle.height;
		return new Rectangle(x, y, width, height);
	}

	
	@Override
	public boolean dirty() {
		// True while the handler has any box in progress or a fade has not yet finished.
		boolean dirty = this.dirty || input.status() != BoxStatus.NOTHING;
		return dirty;
	}

	@Override
	public boolean export() {
		return false;
	}

	@Override
	public void paint(Graphics2D g2d, GraphSettings<T> settings) {
		paint(g2d, settings.bounds());
	}

}
