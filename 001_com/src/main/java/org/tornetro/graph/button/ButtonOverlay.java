package org.tornetro.graph.button;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.overlay.Overlay;

/**
 * Paints a button's icon and selection outline, repainting only when rollover or selection
 * changes.
 */
public class ButtonOverlay implements Overlay
{
	/** Basic stroke */
	private final static BasicStroke STROKE = new BasicStroke(2);
	
	/** Basic selection colour */
	private final static Color PAINT = new Color(100, 100, 255, 200);
	
	/** Button handler */
	private final ButtonHandler button;
	
	private void setIcon(Image normal)
	{
		// Normal icon
		this.normal = normal;
		// TODO for normal we could add some transform to indicate enabled/disabled
		this.roll = normal;	
	}
	
	private boolean selectedO = false;
	
	private boolean rolloverO = false;
	@Override
	public int priority()
	{
		return 75;
	}
	
	private Image normal;
	private Image roll;

	public ButtonOverlay(ButtonHandler button, Image image)
	{
		this.button = button;
		setIcon(image);
	}

	@Override
	public void paint(Graphics2D graphics, Rectangle bounds)
	{
		// TODO paint based on enabled status etc
		int u = button.bounds().x;
		int v = button.bounds().y;
		int utileSize = button.bounds().width;
		int vtileSize = button.bounds().height;
		
		Image i;
		if(button.isRollover())
		{
			// The rollover image is currently the same as the normal one, so rollover changes only
			// trigger a repaint.
			i = roll;
		}
		else
		{
			i = normal;
		}
		
		
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Draw the image
		// TODO: do we want to use rollover style around here?
		graphics.drawImage(i, u, v, utileSize, vtileSize, null);
		
		// Selected
		if(button.isSelected())
		{      		
			// Draw some kind of rounded rectangle outline about the selected item
			graphics.setStroke(STROKE);
			graphics.setPaint(PAINT);
			// The outline grows the button by 3 pixels on each side, so a 16 by 16 button gets a
			// 22 by 22 outline.
			graphics.drawRoundRect(u - 3, v - 3, utileSize + 6, vtileSize + 6, 3, 3);
		}
	}

	@Override
	public boolean dirty()
	{
		// Compares against the state seen on the previous call; the first call reports dirty only
		// if either flag is already true.
		boolean dirty = button.isRollover() != rolloverO || button.isSelected() != selectedO;
		
		// Remember previous state
		selectedO = button.isSelected();		
		// Each call updates the remembered state, so a second call with no change returns false.
		rolloverO = button.isRollover();
		return dirty;
	}

	@Override
	public void paint(Graphics2D graphics, GraphSettings settings)
	{
		paint(graphics, settings.bounds());
	}

	@Override
	public boolean export()
	{
		// Buttons stay out of exported images.
		return false;
	}
	
}
