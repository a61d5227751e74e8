/*
 * Supplies a one-column table whose rows show phases, problems or compatibility messages, with
 * only ignorable problems editable. The row view passes each row element through as its single
 * cell value. makeTable pairs it with a renderer that picks a cell renderer by the element's type,
 * and with a problem cell editor. Edits arrive through setColumn as Booleans and are written into
 * the problem's ignore property.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.view.profile.PhaseRenderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.IgnorableProblem;
import org.tornetro.problem.impl.ProblemCellEditor;
import org.tornetro.problem.impl.ProblemCellRenderer;
import org.tornetro.reference.Reference;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.impl.ListTableView;

class PhaseAndProblemTableRowView implements TableRowView<Object>
{
	String columnName = "";
	
	public PhaseAndProblemTableRowView(String columnName)
	{
		this.columnName = columnName;
	}
	
	@Override
	public void addListener(TableRowViewListener listener)
	{
		// do nothing
	}

	@Override
	public void removeListener(TableRowViewListener listener)
	{
		// do nothing
	}

	/**
	 * Every cell value is the row element itself, so renderers and the editor receive the whole
	 * object whatever the column index.
	 */
	@Override
	public Object getColumn(Object element, int i)
	{
		return element;
	}

	@Override
	public boolean isEditable(Object element, int i)
	{
		return element instanceof IgnorableProblem;
	}

	@Override
	public void setColumn(Object element, int i, Object o)
	{
		// Non-Boolean values and elements that are not ignorable problems are dropped without
		// effect.
		if (o instanceof Boolean && (element instanceof IgnorableProblem))
		{
			IgnorableProblem ip = (IgnorableProblem) element;
			// The write is skipped when the new value equals what the ignore property already
			// holds.
			if (!o.equals(ip.ignore().get()))
			{
				Boolean value = (Boolean) o;
				ip.ignore().set(value);
			}
		}

	}

	@Override
	public int getColumnCount()
	{
		return 1;
	}

	@Override
	public Class<?> getColumnClass(int i)
	{
		return Object.class;
	}

	@Override
	public String getColumnName(int i)
	{
		return columnName;
	}

	@Override
	public void dispose()
	{
		// Nothing to do
	}
	
	public static ListTableView<Object> makeTable(Reference<? extends CList<Object>> list, int height) {
		PhaseAndProblemTableRowView rv = new PhaseAndProblemTableRowView("Problem");
        ListTableView<Object> view = new ListTableView<Object>(list, rv, true);
 
        ProblemCellRenderer pcr = new ProblemCellRenderer();
        IconAndHTMLCellRenderer pr = new IconAndHTMLCellRenderer(PhaseRenderer.getSimple());
        IconAndHTMLCellRenderer cmr = new IconAndHTMLCellRenderer(new IconAndHTMLRenderer() {
			
			@Override
			public String getHTML(Object obj) {
				// Shows the message title in bold, with its text on the next line.
				CompatibilityMessage cm = (CompatibilityMessage)obj;
				return "<b>" + cm.title + "</b><br />" + cm.text;
			}
			
			@Override
			public Icon getIcon(Object obj) {
				CompatibilityMessage cm = (CompatibilityMessage)obj;
				return cm.icon;
			}
			
			@Override
			public boolean canRender(Object obj) {
				return obj instanceof CompatibilityMessage;
			}
		});
		view.setDefaultRenderer(Object.class, new TableCellRenderer() {
			
			@Override
			public Component getTableCellRendererComponent(JTable table, Object obj, boolean selected,
					boolean hasFocus, int row, int column) {
				// Dispatch order: problems first, then compatibility messages, and every other
				// object, such as a phase, goes to the phase renderer.
				if (obj instanceof Problem) {
					return pcr.getTableCellRendererComponent(table, obj, selected, hasFocus, row, column);
				} else if (obj instanceof CompatibilityMessage) {
					return cmr.getTableCellRendererComponent(table, obj, selected, hasFocus, row, column);
				} else {
					return pr.getTableCellRendererComponent(table, obj, selected, hasFocus, row, column);
				}
			}
		});
		view.setDefaultEditor(Object.class, new ProblemCellEditor());
		// With the header removed, the "Problem" column name is not displayed; every row gets the
		// given height.
		view.removeHeader();
		view.setRowHeight(height);
		return view;
	}
}
