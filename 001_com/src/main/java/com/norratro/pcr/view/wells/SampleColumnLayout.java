/*
 * Supplies column settings for a four-column sample table, using column indices 0 to 3. Column 2
 * holds notes, edited in a text area titled "Edit Sample Notes" and drawn with a notes icon
 * renderer.
 */
package com.norratro.pcr.view.wells;

import java.util.LinkedList;

import javax.swing.table.TableModel;

import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;

/**
 * Column layout for samples sections
 */
public class SampleColumnLayout implements ColumnLayout {

	/**
	 * The table model argument is not read; each call builds a new list with the same four
	 * entries.
	 */
	@Override
	public Iterable<ColumnInfo> layout(TableModel columns) {
		
		LinkedList<ColumnInfo> info = new LinkedList<ColumnInfo>();		
		info.add(new ColumnInfoDefault(0, 80, 40, 100));
		info.add(new ColumnInfoDefault(1, 300, 0, 10000));
		info.add(new ColumnInfoDefault(2, 45, new TextAreaCellEditor("Edit Sample Notes"), new IconAndHTMLCellRenderer(NotableRenderer.get(false)))); //Notes
		info.add(new ColumnInfoDefault(3, 80, 80, 80));
		
		return info;
	}

}
