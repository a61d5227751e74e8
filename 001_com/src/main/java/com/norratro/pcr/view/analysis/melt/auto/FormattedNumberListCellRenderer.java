package com.norratro.pcr.view.analysis.melt.auto;

import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer for displaying {@link ComparableNumberListAuto}s nicely
 * 
 */
class FormattedNumberListCellRenderer extends DefaultTableCellRenderer {
	
	/**
	 * 2 {@link FormattedNumberListCellRenderer}'s - one non-opaque, one opaque
	 */
	private final static FormattedNumberListCellRenderer opaque = new FormattedNumberListCellRenderer(true);
	/**
	 * Shared renderers built once when the class loads and handed out by opaque() and
	 * transparent().
	 */
	private final static FormattedNumberListCellRenderer transparent = new FormattedNumberListCellRenderer(false);
	
	/**
	 * @return opaque cell renderer
	 */
	public final static FormattedNumberListCellRenderer opaque() {			
		return opaque;		
	}
	
	/**
	 * @return transparent cell renderer
	 */
	public final static FormattedNumberListCellRenderer transparent() {
		return transparent;
	}

	/**
	 * Formatting for the value output
	 */
	private final Format format;
	
	/**
	 * Create with opaqueness of rendering and default format
	 * 
	 * @param isOpaque see {@link #setOpaque(boolean)}
	 */
	public FormattedNumberListCellRenderer(boolean isOpaque) {
		// The default format shows at most two decimals and drops trailing zeros, so 72.5 shows as
		// "72.5" and 72.456 as "72.46".
		this(isOpaque, new DecimalFormat("#.##"));
	}
	
	/**
	 * Create with specified opaqueness and format
	 * 
	 * @param isOpaque see {@link #setOpaque(boolean)}
	 * @param format {@link #format} used
	 */
	public FormattedNumberListCellRenderer(boolean isOpaque, Format format) {
		setOpaque(isOpaque);
		this.format = format;
	}
	
	@Override
	public void setValue(Object value) {
		// Lets the superclass set its default text first; every branch below then replaces it.
		super.setValue(value);
		if (value instanceof Number) {
			Number n = (Number) value;
			setText(this.format.format(n.doubleValue()));
		}
		else if (value instanceof ComparableNumberListAuto) {
			ComparableNumberListAuto l = (ComparableNumberListAuto) value;
			// An empty list renders as a blank cell.
			if (l.size() > 0) {
				String touching = "";
				for (int i=0; i< l.size(); ++i) {
					Object x = l.get(i);
					// Non-numeric entries are skipped, so they add no separator.
					if (x instanceof Number) {
						Number n = (Number) x;
						if (touching.length()>0) {
							// Separator only between entries: [71.2, 80] renders as "71.2 , 80".
							touching = touching+ " , ";
						}
						touching = touching + this.format.format(n.doubleValue());
					}
				}
				setText(touching);
			}
			else
			{
				setText("");
			}
		}
		else  {
			// Any value that is neither a number nor a number list, including null, renders blank.
			setText("");
		}
	}
	
	
}
