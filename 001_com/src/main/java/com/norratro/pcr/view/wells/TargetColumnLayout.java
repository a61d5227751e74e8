/*
 * Supplies a fixed layout for four table columns, indices 0 to 3, ignoring the table model it
 * receives.
 */
package com.norratro.pcr.view.wells;

import java.util.LinkedList;

import javax.swing.table.TableModel;

import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;

class TargetColumnLayout implements ColumnLayout
{
    @Override
    public Iterable<ColumnInfo> layout(TableModel model)
    {
        // A new list is built on each call, so a caller can change it without affecting later
        // layouts.
        LinkedList<ColumnInfo> layout = new LinkedList<ColumnInfo>();
        
        layout.add(new ColumnInfoDefault(0, 80, 40, 100));
        layout.add(new ColumnInfoDefault(1, 195, 0, 10000));
        layout.add(new ColumnInfoDefault(2, 195, 90, 10000));
        layout.add(new ColumnInfoDefault(3, 80, 80, 90));
        
        return layout;
    }
}
