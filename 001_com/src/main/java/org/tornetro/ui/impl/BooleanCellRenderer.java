package org.tornetro.ui.impl;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.io.tables.TableExportableUtils;

/**
 * Table cell renderer showing true as a check mark, centred, and false as nothing.
 */
public class BooleanCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private BooleanCellRenderer(boolean opaque)
	{
		setOpaque(opaque);
		// Centred, so that the single mark sits in the middle of the cell.
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	/**
	 * @return a renderer that paints no background
	 */
	public static BooleanCellRenderer transparent()
	{
		return new BooleanCellRenderer(false);
	}

	@Override
	protected void setValue(Object value)
	{
		// Any value that is not a Boolean, null included, shows as empty text.
		setText(value instanceof Boolean ? TableExportableUtils.booleanAsCheckmark((Boolean) value) : "");
	}
}
