package org.tornetro.ui.impl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Chooses a colour from a palette of swatches. A further swatch below the palette shows the
 * previous colour, and clicking it chooses that colour again.
 */
public class ColorPaletteChooser
{
	private static final int COLUMNS = 8;
	private static final int SWATCH = 14;

	/**
	 * The palette and the buttons are in the same order; selectColor relies on that to find a
	 * colour's button by its index.
	 */
	private final List<Color> palette = makeDefaultPalette();
	private final List<JToggleButton> buttons = new ArrayList<JToggleButton>();
	private final ButtonGroup group = new ButtonGroup();
	private final JButton previousButton = new JButton();
	private final JPanel panel = new JPanel(new BorderLayout(0, 6));

	private Color selected = null;
	private Color previous = null;

	private ColorPaletteChooser()
	{
		JPanel grid = new JPanel(new GridLayout(0, COLUMNS, 2, 2));
		for (final Color c : palette)
		{
			JToggleButton b = new JToggleButton(swatch(c));
			b.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			b.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Keeps the selected colour in step with the toggle button just pressed.
					selectColor(c);
				}
			});
			group.add(b);
			buttons.add(b);
			grid.add(b);
		}
		previousButton.setIcon(swatch(null));
		previousButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Does nothing until setPreviousColor has been given a colour.
				if (previous != null)
				{
					selectColor(previous);
				}
			}
		});
		JPanel previousPanel = new JPanel(new BorderLayout());
		previousPanel.add(previousButton, BorderLayout.WEST);
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		panel.add(grid, BorderLayout.CENTER);
		panel.add(previousPanel, BorderLayout.SOUTH);
	}

	/**
	 * @return a chooser with the default palette and nothing selected
	 */
	public static ColorPaletteChooser create()
	{
		return new ColorPaletteChooser();
	}

	/**
	 * The default palette: a row of greys from black to white, then rows of eight hues, first
	 * full, then light, dark and pale.
	 * @return the palette, which cannot be changed
	 */
	public static List<Color> makeDefaultPalette()
	{
		List<Color> colors = new ArrayList<Color>();
		for (int i = 0; i < COLUMNS; i++)
		{
			// Evenly spaced from 0 to 255, e.g. i = 0 gives 0, i = 3 gives round(109.29) = 109,
			// and i = 7 gives 255.
			int grey = Math.round(255f * i / (COLUMNS - 1));
			colors.add(new Color(grey, grey, grey));
		}
		// Eight hues, one per column, so each saturation and brightness pair fills one row: 8 + 4
		// × 8 = 40 colours in 5 rows.
		float[] hues = {0f, 30f, 55f, 120f, 180f, 215f, 270f, 310f};
		float[][] saturationBrightness = {{1f, 1f}, {0.55f, 1f}, {1f, 0.6f}, {0.25f, 1f}};
		for (float[] sb : saturationBrightness)
		{
			for (float hue : hues)
			{
				// getHSBColor takes the hue as a fraction of a turn, e.g. 120° becomes 1/3.
				colors.add(Color.getHSBColor(hue / 360f, sb[0], sb[1]));
			}
		}
		return Collections.unmodifiableList(colors);
	}

	/**
	 * @return the panel showing the chooser
	 */
	public JPanel getPanel()
	{
		return panel;
	}

	/**
	 * @return the chosen colour, or null if none is
	 */
	public Color getSelectedColor()
	{
		return selected;
	}

	/**
	 * Choose a colour, marking its swatch if it is in the palette
	 * @param color the colour, or null to choose none
	 */
	public void selectColor(Color color)
	{
		selected = color;
		// indexOf compares with Color.equals, so an equal colour from anywhere marks its swatch. A
		// colour outside the palette, or null, gives -1.
		int index = color == null ? -1 : palette.indexOf(color);
		if (index < 0)
		{
			// Needed because the group would otherwise keep the last swatch marked.
			group.clearSelection();
		}
		else
		{
			buttons.get(index).setSelected(true);
		}
	}

	/**
	 * @param color the colour the previous-colour swatch shows and chooses
	 */
	public void setPreviousColor(Color color)
	{
		previous = color;
		previousButton.setIcon(swatch(color));
	}

	private static ColorSwatchIcon swatch(Color c)
	{
		return new ColorSwatchIcon(c, SWATCH, SWATCH, Color.darkGray);
	}
}
