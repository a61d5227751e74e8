package org.tornetro.ui.impl;

import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer showing numbers through a {@link Format}; other values show their plain
 * text and null shows nothing.
 */
public class FormattedNumberCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final Format format;

	/**
	 * Renderer showing at most two decimals
	 * @param opaque whether the background is painted
	 */
	public FormattedNumberCellRenderer(boolean opaque)
	{
		// "#.##" drops trailing zeros and rounds to two places; for example 3.456 shows "3.46" and
		// 2.0 shows "2".
		this(opaque, new DecimalFormat("#.##"));
	}

	/**
	 * @param opaque whether the background is painted
	 * @param format format for the numbers
	 */
	public FormattedNumberCellRenderer(boolean opaque, Format format)
	{
		this(opaque, format, false);
	}

	/**
	 * @param opaque whether the background is painted
	 * @param format format for the numbers
	 * @param rightAligned whether the numbers are aligned right, so that their digits line up
	 */
	public FormattedNumberCellRenderer(boolean opaque, Format format, boolean rightAligned)
	{
		this.format = format;
		setOpaque(opaque);
		if (rightAligned)
		{
			setHorizontalAlignment(SwingConstants.RIGHT);
		}
	}

	/**
	 * @return a renderer that paints no background, showing at most two decimals
	 */
	public static FormattedNumberCellRenderer transparent()
	{
		return new FormattedNumberCellRenderer(false);
	}

	@Override
	protected void setValue(Object value)
	{
		if (value instanceof Number)
		{
			// Every Number, whatever its type, goes through doubleValue before formatting.
			setText(format.format(((Number) value).doubleValue()));
		}
		else
		{
			// Anything else gets the default text: its toString, or empty for null.
			super.setValue(value);
		}
	}
}
