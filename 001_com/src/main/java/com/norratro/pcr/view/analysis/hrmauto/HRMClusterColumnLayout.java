/*
 * Supplies the column settings for a two-column cluster table: an id column, then a narrow column
 * whose cells draw a colored marker for that id. layout is the only entry point and builds a new
 * list on each call. The swatch renderer creates a new panel every time a cell is rendered, and
 * that panel paints the marker from the cell value.
 */
package com.norratro.pcr.view.analysis.hrmauto;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;

/**
 * Layout for a table of HRM clusters
 *
 */
class HRMClusterColumnLayout implements ColumnLayout {
	
	/**
	 * @see org.tornetro.view.table.columns.ColumnLayout#layout(javax.swing.table.TableModel)
	 */
	@Override
	public Iterable<ColumnInfo> layout(TableModel tableModel) {
		// A model with any other column count gets an empty layout rather than a partial one.
		if(tableModel.getColumnCount() != 2) {
			return new LinkedList<ColumnInfo>();
		}
		
		LinkedList<ColumnInfo> infos = new LinkedList<ColumnInfo>();
		
		// id
		infos.add(new ColumnInfoDefault(0, 100, 0, 10000));
		
		// Color swatch
		infos.add(
				new ColumnInfoDefault(
						1, 20, 20, 20, null,
						new TableCellRenderer() {

							@Override
							public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
								return new JPanel() {
									@Override
									public void paint(Graphics g) {
										super.paint(g);
										// The cell value must be an Integer, and a null value
										// fails when it is unboxed. The same id picks both the
										// color and the stamp shape, so the two always match for a
										// given id.
										int id = (Integer) value;
										g.setColor(GraphPainterUtils.defaultColor(id));
										Dimension dim = getSize();
										// The stamp is drawn around the origin, so the origin is
										// moved to the panel center first (a 20x20 cell moves by
										// 10,10) and moved back afterwards.
										g.translate(dim.width / 2, dim.height / 2);
										ScatterDataDefault.defaultStamp(id).paint((Graphics2D) g, new Integer(0), 0);
										g.translate(-dim.width / 2, -dim.height / 2);
									}
								};

							}

						}
						)
				);
		
		return infos;
	}

}
