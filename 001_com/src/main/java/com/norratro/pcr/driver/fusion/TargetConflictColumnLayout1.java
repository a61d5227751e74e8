/*
 * Lays out a four-column table with fixed numeric settings for columns 0 to 3; the model is
 * ignored and a new list is built on each call.
 */
package com.norratro.pcr.driver.fusion;

import java.util.LinkedList;
import java.util.List;

import javax.swing.table.TableModel;

import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;

class TargetConflictColumnLayout1 implements ColumnLayout
{

	@Override
	public Iterable<ColumnInfo> layout(TableModel model)
	{
		List<ColumnInfo> layout = new LinkedList<ColumnInfo>();
		layout.add(new ColumnInfoDefault(0, 55, 40, 100));
		layout.add(new ColumnInfoDefault(1, 100, 100, 10000));
		layout.add(new ColumnInfoDefault(2, 100, 100, 10000));
		layout.add(new ColumnInfoDefault(3, 80, 80, 90));
		return layout;
	}

}
