package org.tornetro.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane UI whose divider can hold components (e.g. buttons, or a drag
 * handle), each placed by a {@link ComponentLocator} whenever the divider is laid out
 */
public class ModifiedBasicSplitPaneUI extends BasicSplitPaneUI
{
	/** Size of the central drag handle */
	private static final Dimension DRAG_SIZE = new Dimension(40, 8);

	/** Components on the divider, with their locators */
	private final Map<JComponent, ComponentLocator> components = new LinkedHashMap<JComponent, ComponentLocator>();

	/**
	 * Put a component on the divider
	 * 
	 * @param component component
	 * @param locator places the component on the divider
	 */
	public void addComponentToDivider(JComponent component, ComponentLocator locator)
	{
		// Recorded even before the divider exists; createDefaultDivider adds the stored components
		// later.
		components.put(component, locator);
		if (divider != null)
		{
			divider.add(component);
			// Adding alone does not place the component; the locators run only when the divider is
			// laid out.
			revalidateDivider();
		}
	}

	/**
	 * Put a drag handle ({@link #makeCentralDragComponent()}) in the centre of the divider
	 */
	public void addDefaultDragComponent()
	{
		addComponentToDivider(makeCentralDragComponent(), new ComponentLocator()
		{
			@Override
			public void locateComponent(JComponent comp, Rectangle dims)
			{
				Dimension size = comp.getMinimumSize();
				// Centred at its minimum size. For example, a divider 100 wide and a handle 40
				// wide give x = 30.
				comp.setBounds(dims.x + (dims.width - size.width) / 2, dims.y + (dims.height - size.height) / 2,
						size.width, size.height);
			}
		});
	}

	/**
	 * Lay out the divider's components again
	 */
	public void revalidateDivider()
	{
		if (divider != null)
		{
			divider.revalidate();
			divider.repaint();
		}
	}

	/**
	 * @return small handle showing where the divider may be dragged
	 */
	public static JComponent makeCentralDragComponent()
	{
		JPanel handle = new JPanel()
		{
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g)
			{
				g.setColor(Color.GRAY);
				// Dots 2 pixels high, centred. A height of 8 gives y = 3.
				int y = getHeight() / 2 - 1;
				// Dots every 4 pixels, with a 2 pixel margin at each end. A width of 40 gives 9
				// dots, at x = 2 to 34.
				for (int x = 2; x < getWidth() - 2; x += 4)
				{
					g.fillRect(x, y, 2, 2);
				}
			}
		};
		// Not opaque, so the divider's background shows between the dots.
		handle.setOpaque(false);
		// The locators size components by their minimum size, so this sets the handle's drawn
		// size.
		handle.setMinimumSize(DRAG_SIZE);
		handle.setPreferredSize(DRAG_SIZE);
		return handle;
	}

	/**
	 * @param left component to the left
	 * @param right component to the right
	 * @return locator placing a component, at its minimum size, half way between
	 *         the right edge of left and the left edge of right, centred vertically
	 */
	public static ComponentLocator inBetweenHoriz(final JComponent left, final JComponent right)
	{
		return new ComponentLocator()
		{
			@Override
			public void locateComponent(JComponent comp, Rectangle dims)
			{
				Dimension size = comp.getMinimumSize();
				// Midpoint between left's right edge and right's left edge. For example, left at 0
				// with width 20 and right at 60 give 40.
				int centre = (left.getX() + left.getWidth() + right.getX()) / 2;
				comp.setBounds(centre - size.width / 2, dims.y + (dims.height - size.height) / 2,
						size.width, size.height);
			}
		};
	}

	@Override
	public BasicSplitPaneDivider createDefaultDivider()
	{
		BasicSplitPaneDivider d = new BasicSplitPaneDivider(this)
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void doLayout()
			{
				// The standard divider layout runs first, so the locators' bounds are the ones
				// kept.
				super.doLayout();
				// In the divider's own coordinates, starting at 0,0.
				Rectangle dims = new Rectangle(0, 0, getWidth(), getHeight());
				for (Map.Entry<JComponent, ComponentLocator> e : components.entrySet())
				{
					e.getValue().locateComponent(e.getKey(), dims);
				}
			}
		};
		// Components added before this divider existed are only put on it here.
		for (JComponent component : components.keySet())
		{
			d.add(component);
		}
		return d;
	}
}
