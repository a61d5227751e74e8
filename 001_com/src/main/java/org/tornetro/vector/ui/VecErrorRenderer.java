package org.tornetro.vector.ui;

import java.text.DecimalFormat;

import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.vector.Vec;

/**
 * Table cell renderer showing a {@link Vec} as a value (x) with its error (y),
 * e.g. "21.345 ± 0.120"
 */
public class VecErrorRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	/**
	 * Always three decimals, e.g. 21.3449 shows as "21.345".
	 */
	private final DecimalFormat format = new DecimalFormat("0.000");

	@Override
	protected void setValue(Object value)
	{
		if (!(value instanceof Vec))
		{
			// Values that are not Vecs show their plain text; null shows as empty.
			setText(value == null ? "" : value.toString());
			return;
		}
		Vec vec = (Vec) value;
		String text = format.format(vec.x());
		// The "±" part is left out when there is no second component or the error is NaN.
		if (vec.size() > 1 && !Double.isNaN(vec.y()))
		{
			text += " \u00b1 " + format.format(vec.y());
		}
		setText(text);
	}
}
