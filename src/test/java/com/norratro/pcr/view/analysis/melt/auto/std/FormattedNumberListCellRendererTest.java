/*
 * Checks that the shared opaque renderer shows the list 72.456, 80.0 as "72.46 , 80": values
 * rounded to two decimals, with no trailing zeros, joined by " , ".
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.junit.jupiter.api.Test;

class FormattedNumberListCellRendererTest
{
	/** The shared renderer shows a list of numbers joined and rounded */
	@Test
	void sharedRendererFormatsNumberList()
	{
		ComparableNumberListAutoStd list = new ComparableNumberListAutoStd();
		list.add(72.456);
		list.add(80.0);
		TableCellRenderer renderer = FormattedNumberListCellRenderer.opaque();
		// The table, row and column only satisfy the renderer interface.
		JLabel label = (JLabel) renderer.getTableCellRendererComponent(new JTable(), list, false, false, 0, 0);
		assertEquals("72.46 , 80", label.getText());
	}
}
