package org.tornetro.problem.impl;

import org.tornetro.collection.CList;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.impl.ListTableView;

/**
 * Single-column row view of {@link Problem}s, each row's cell being the
 * problem itself. Ignorable problems are edited by their ignore flag, number
 * problems by their value.
 */
public class ProblemTableRowView implements TableRowView<Problem>
{
	private final String columnName;

	/**
	 * @param columnName name of the column
	 */
	public ProblemTableRowView(String columnName)
	{
		this.columnName = columnName;
	}

	/**
	 * Make a header-less table of problems, drawn by {@link ProblemCellRenderer}
	 * and edited by {@link ProblemCellEditor}
	 * 
	 * @param problems the problems
	 * @param height height of each row
	 * @return table view
	 */
	public static ListTableView<Problem> makeProblemTable(Reference<? extends CList<Problem>> problems, int height)
	{
		ListTableView<Problem> view = new ListTableView<Problem>(problems, new ProblemTableRowView("Problem"), true);
		view.setDefaultRenderer(Object.class, new ProblemCellRenderer());
		view.setDefaultEditor(Object.class, new ProblemCellEditor());
		// The "Problem" column name is not shown, since the header is removed.
		view.removeHeader();
		view.setRowHeight(height);
		return view;
	}

	@Override
	public void addListener(TableRowViewListener listener)
	{
		// Rows show the problems themselves, so there are no changes to report
	}

	@Override
	public void removeListener(TableRowViewListener listener)
	{
	}

	@Override
	public Object getColumn(Problem element, int i)
	{
		return element;
	}

	@Override
	public boolean isEditable(Problem element, int i)
	{
		// Only these two kinds have an editor. Any other problem stays read-only.
		return element instanceof IgnorableProblem || element instanceof NumberProblem;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setColumn(Problem element, int i, Object o)
	{
		// A value that does not match the problem's kind is ignored.
		if (o instanceof Boolean && element instanceof IgnorableProblem)
		{
			IgnorableProblem problem = (IgnorableProblem) element;
			// Set only on a real change, so a commit that leaves the box as it was fires no
			// change.
			if (!o.equals(problem.ignore().get())) problem.ignore().set((Boolean) o);
		}
		else if (o instanceof Number && element instanceof NumberProblem)
		{
			Prop<Number> value = (Prop<Number>) ((NumberProblem) element).number();
			Number n = (Number) o;
			Number current = value.get();
			// The spinner gives only Integer or Double, so the value is converted back to the
			// prop's current type. For example, Double 3.0 for a Long prop becomes Long 3. A null
			// current value becomes a Double.
			if (current instanceof Integer) n = Integer.valueOf(n.intValue());
			else if (current instanceof Long) n = Long.valueOf(n.longValue());
			else if (current instanceof Float) n = Float.valueOf(n.floatValue());
			else n = Double.valueOf(n.doubleValue());
			if (!n.equals(current)) value.set(n);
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
		// Object, so the Object renderer and editor set in makeProblemTable apply to this column.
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
	}
}
