/*
 * Swing table cell renderer that shows a Number, or each number in a ComparableNumberListAutoStd
 * joined by " , ", through one Format, and shows empty text for anything else. Two shared
 * instances, one opaque and one transparent, are built when the class loads and are returned by
 * the static accessors.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import java.text.DecimalFormat;
import java.text.Format;

import javax.swing.table.DefaultTableCellRenderer;

class FormattedNumberListCellRenderer extends DefaultTableCellRenderer {
	
	private static final FormattedNumberListCellRenderer opaque = new FormattedNumberListCellRenderer(true);
	private static final FormattedNumberListCellRenderer transparent = new FormattedNumberListCellRenderer(false);
	private final Format format;
	
	public final static FormattedNumberListCellRenderer opaque() {
		return opaque;
	}
	
	public final static FormattedNumberListCellRenderer transparent() {
		return transparent;
	}
	
	public FormattedNumberListCellRenderer(boolean opaque) {
		
		// The pattern "#.##" prints 3.14159 as 3.14 and 2.0 as 2.
		this(opaque, new DecimalFormat("#.##"));
	}
	
	public FormattedNumberListCellRenderer(boolean opaque, Format format) {
		super();
		setOpaque(opaque);
		this.format = format;
	}
	
	@Override
	public void setValue(Object o) {
		// The base class handles the value first; every branch below then replaces the text it
		// set.
		super.setValue(o);
		if (o instanceof Number)
		{
			Number number = (Number)o;
			setText(format.format(number.doubleValue()));
		} else if (o instanceof ComparableNumberListAutoStd)
		{
			ComparableNumberListAutoStd nl = (ComparableNumberListAutoStd)o;
			if (nl.size() > 0)
			{
				String s = "";
				for (int i = 0; i < nl.size(); i++)
				{
					Object oi = nl.get(i);
					if (oi instanceof Number) {
						Number number = (Number)oi;
						// The separator goes before every formatted element except the first, so
						// [1.0, 2.5] renders as "1 , 2.5".
						if (s.length() > 0)
						{
							s += " , ";
						}
						s += format.format(number.doubleValue());
					}
				}
				setText(s);
			} else
			{
				setText("");
			}
			
		} else
		{
			setText("");
		}
	}
}
