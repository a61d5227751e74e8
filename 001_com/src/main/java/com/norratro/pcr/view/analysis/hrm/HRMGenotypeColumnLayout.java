/*
 * Sets up the columns of the HRM genotypes table, but only when the model has exactly three
 * columns.
 */
package com.norratro.pcr.view.analysis.hrm;

import java.util.LinkedList;
import java.util.List;

import javax.swing.table.TableModel;

import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;

/**
 * Various optional layouts of the columns of the HRM genotypes
 * table.
 *
 */
public class HRMGenotypeColumnLayout implements ColumnLayout
{

	/**
	 * @see ColumnLayout#layout(TableModel)
	 */
	@Override
	public Iterable<ColumnInfo> layout(TableModel model_)
	{
		// For any other column count the layout is empty, so no columns are customised.
		if (model_.getColumnCount() != 3)
		{
			return new LinkedList<ColumnInfo>();
		}
		
		List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
		columns.add(new ColumnInfoDefault(0, 50, 50, 50));
		columns.add(new ColumnInfoDefault(1, 100, 0, 10000));
		// Column 2 is the only column given its own editor and renderer. Its editor is a text area
		// titled for genotype notes, and its renderer is an icon-and-HTML renderer wrapping a
		// NotableRenderer.
		columns.add(new ColumnInfoDefault(2, 45, new TextAreaCellEditor("Edit Genotype Notes"), new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
		return columns;
	}

}
