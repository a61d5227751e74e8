/*
 * Draws a ButtonHandler's icon scaled into its placed bounds, and adds a rounded outline when the
 * model is selected. dirty() compares the handler's rollover and selected state with copies taken
 * on the previous call. So each change reports true once.
 */
package org.tornetro.graph.generic.button;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.overlay.Overlay;

/**
 * An overlay for displaying a button
 *
 * @param <T> The x value/the category
 */
public class ButtonOverlay<T extends Comparable<T>> implements Overlay<T> {

	private static final BasicStroke STROKE = new BasicStroke(2.0f);
	private static final Color PAINT = new Color( 100, 100, 255, 200);
	private final ButtonHandler button;
	private boolean selectedO = false;
	private boolean rolloverO = false;
	private Image normal;
	/**
	 * Set to the same image as normal, so rollover does not change what is drawn.
	 */
	private Image roll;

	private void setIcon(Image image) 
	{
		this.normal = image;
		this.roll = image;
	}

	@Override
	public int priority() {
		return 75;
	}
	
	public ButtonOverlay(ButtonHandler button, Image image) {
		this.button = button;
		setIcon(image);
	}

	@Override
	public void paint(Graphics2D g2, Rectangle bounds) {
		int x = button.bounds().x;
		int y = button.bounds().y;
		int width = button.bounds().width;
		int height = button.bounds().height;
		Image image;
		if(button.isRollover()) 
		{
			image = roll;
		} else {
			image = normal;
		}
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2.drawImage(image, x, y, width, height, null);

		if(button.isSelected()) 
		{
			g2.setStroke(STROKE);
			g2.setPaint(PAINT);
			// The outline sits 3 pixels outside the icon on every side, drawn with the 2-pixel
			// stroke.
			g2.drawRoundRect(x -3, y -3 , width +6, height +6, 3, 3);
		}

	}

	@Override
	public boolean dirty() {
		// This call updates the stored copies, so a second call with no state change in between
		// returns false.
		boolean dirty = button.isRollover() != rolloverO || button.isSelected() != selectedO;
		selectedO = button.isSelected();
		rolloverO = button.isRollover();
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
