/*
 * Supplies the column settings for a three-column genotype table: a color swatch, the name, and a
 * notes column. The notes column is edited through a text-area editor and displayed through an
 * icon-and-HTML renderer. layout builds a new list on each call.
 */
package com.norratro.pcr.view.analysis.hrmauto;

import java.util.LinkedList;

import javax.swing.table.TableModel;

import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;

/**
 * Layout for a table of HRM genotypes
 *
 */
public class HRMGenotypeColumnLayout implements ColumnLayout {
	
	/**
	 * @see org.tornetro.view.table.columns.ColumnLayout#layout(javax.swing.table.TableModel)
	 */
	@Override
	public Iterable<ColumnInfo> layout(TableModel tableModel) {
		// A model with any other column count gets an empty layout rather than a partial one.
		if(tableModel.getColumnCount() != 3) {
			return new LinkedList<ColumnInfo>();
		}
		
		LinkedList<ColumnInfo> infos = new LinkedList<ColumnInfo>();
		
		// Color swatch
		infos.add(new ColumnInfoDefault(0, 50, 50, 50));
		
		
		// name
		infos.add(new ColumnInfoDefault(1, 100, 0, 10000));
		
		// Notes. Edit them using textarea, and also show active notes
		infos.add(new ColumnInfoDefault(
				2, 45, 				
				new TextAreaCellEditor("Edit Genotype Notes"), 
				new IconAndHTMLCellRenderer(NotableRenderer.get(false))
				));
		
		return infos;
	}

}
