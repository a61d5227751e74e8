/*
 * Lets a Swing table cell renderer draw single values outside a table. Each call asks the delegate
 * for its component against a private JTable with a fixed row height, as an unselected, unfocused
 * cell at row 0, column 0.
 */
package org.tornetro.graph;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class TableCellRendererAdapter implements Renderer<Object> {

	private final TableCellRenderer delegate;

	private final JTable fake = new JTable();

	private final int height;

	public TableCellRendererAdapter(int height, TableCellRenderer delegate) {
		this.delegate = delegate;
		fake.setRowHeight(height);
		this.height = height;
	}

	@Override
	public Dimension getBounds(Graphics2D g, Object value) {
		Component comp = delegate.getTableCellRendererComponent(fake, value, false, false, 0, 0);
		// The width comes from the component's preferred size; the height is always the fixed row
		// height.
		return new Dimension(comp.getPreferredSize().width, height);
	}

	@Override
	public boolean shouldRender(Object value) {
		return true;
	}

	@Override
	public void paint(Graphics2D g, Dimension dimensions, Object value) {
		Component comp = delegate.getTableCellRendererComponent(fake, value, false, false, 0, 0);
		comp.setSize(dimensions);
		// The component is re-validated after resizing so its layout uses the given dimensions.
		comp.invalidate();
		comp.validate();
		comp.paint(g);
	}

}
