package org.tornetro.view.table.impl;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.transformer.Transformer;
import org.tornetro.view.info.Colored;
import org.tornetro.view.info.Named;

/**
 * Renders cells on a background of the colour of their value (by default the
 * colour of a {@link Colored} value), with the value's name as text.
 */
public class ColoredBackgroundCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/** Gives the colour of a value */
	private final Transformer<Object, Color> colors;

	/** Background colour of Colored values */
	public ColoredBackgroundCellRenderer() {
		this(null);
	}

	/**
	 * @param colors gives the background colour of each value (null for
	 *            none), or null for the colour of Colored values
	 */
	public ColoredBackgroundCellRenderer(Transformer<Object, Color> colors) {
		this.colors = colors;
	}

	/**
	 * @param value a cell value
	 * @return its background colour, or null for none
	 */
	public Color getColor(Object value) {
		if (colors != null) {
			// When a transformer is given, Colored values are not consulted.
			return colors.transform(value);
		}
		return value instanceof Colored ? ((Colored) value).color().get() : null;
	}

	@Override
	public void setValue(Object value) {
		// Named values show their name. Anything else uses the default text.
		if (value instanceof Named) {
			setText(((Named) value).name().get());
		} else {
			super.setValue(value);
		}
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
		int row, int column) {
		// Runs first because it sets the selection colours and calls setValue. The colours set
		// below then override its background.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Color color = getColor(value);
		// Selected cells keep the selection colours that super set.
		if (color != null && !isSelected) {
			// The foreground uses luminance weighted 299, 587 and 114 per thousand. Red (255,0,0)
			// gives 76 and white text; yellow (255,255,0) gives 225 and black text.
			setBackground(color);
			// dark text on light colours, light text on dark ones
			setForeground((color.getRed() * 299 + color.getGreen() * 587 + color.getBlue() * 114) / 1000 > 128
				? Color.BLACK : Color.WHITE);
		} else if (!isSelected) {
			// The one renderer component is reused for every cell, so the colours must be reset,
			// or one cell's colour would carry into the next uncoloured cell.
			setBackground(table.getBackground());
			setForeground(table.getForeground());
		}
		return this;
	}
}
