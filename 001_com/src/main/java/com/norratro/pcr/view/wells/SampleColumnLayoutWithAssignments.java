/*
 * Supplies column settings for a four-column sample table whose first three columns match
 * SampleColumnLayout. Column 3 shows the well content as a 50 by 50 icon, drawn by Pattern from
 * the list value in the cell and the current layout.
 */
package com.norratro.pcr.view.wells;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pcr.view.sample.WellStamp;

import java.util.LinkedList;
import java.util.List;

import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.properties.Prop;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;

/**
 * Column layout for samples sections
 */
class SampleColumnLayoutWithAssignments implements ColumnLayout {

	// Layout for showing the target assignments
	private final Prop<Layout> layout;
	
	/**
	 * The layout property is kept rather than its value, so each render reads the layout current
	 * at that moment.
	 */
	public SampleColumnLayoutWithAssignments(Prop<Layout> layout) {	
		this.layout = layout;
	}
	
	@Override
	public Iterable<ColumnInfo> layout(TableModel columns) {
		
		LinkedList<ColumnInfo> info = new LinkedList<ColumnInfo>();		
		info.add(new ColumnInfoDefault(0, 80, 40, 100));
		info.add(new ColumnInfoDefault(1, 300, 0, 10000));
		info.add(new ColumnInfoDefault(2, 45, new TextAreaCellEditor("Edit Sample Notes"), new IconAndHTMLCellRenderer(NotableRenderer.get(false)))); //Notes
		info.add(new ColumnInfoDefault(3, 80, 80, 80, null, new DefaultTableCellRenderer() {
			@Override
			public void setValue(Object value) {
				// Only list values produce an icon. Because super.setValue is not called, the cell
				// shows no text.
				if (value instanceof List) {
					// The raw List cast passes the cell value straight to Pattern.createIcon
					// together with the WellStamp instance.
					setIcon(Pattern.createIcon(50,50,layout.get(), (List)value, WellStamp.get()));
				}
			}
		} )); //Well content
		
		return info;
	}

}
