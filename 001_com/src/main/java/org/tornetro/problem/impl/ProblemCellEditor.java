/*
 * One Swing editor is reused for every problem cell. getTableCellEditorComponent sets up the
 * spinner for a NumberProblem, or the check box for any other value (cast to IgnorableProblem),
 * and records it in editing. getCellEditorValue then reads the result back from whichever
 * component was chosen.
 */
package org.tornetro.problem.impl;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for {@link org.tornetro.problem.Problem}s: a check box
 * giving a Boolean for an {@link IgnorableProblem} (whether to ignore it), and
 * a spinner giving a Number within the range for a {@link NumberProblem}
 */
public class ProblemCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 1L;

	private final JCheckBox ignore = new JCheckBox();

	private final JSpinner spinner = new JSpinner();

	/**
	 * Component handed out last; getCellEditorValue relies on it, so it is only meaningful after
	 * getTableCellEditorComponent.
	 */
	private Component editing;

	/**
	 * Create the editor
	 */
	public ProblemCellEditor()
	{
		ignore.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Commits as soon as the box is clicked, without waiting for focus to leave the
				// cell.
				stopCellEditing();
			}
		});
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			int column)
	{
		if (value instanceof NumberProblem)
		{
			NumberProblem problem = (NumberProblem) value;
			Number current = problem.number().get();
			// An Integer value gets an int model with step 1; any other Number gets a double model
			// with step 0.1.
			boolean integer = current instanceof Integer;
			// The start value is clamped into range, since SpinnerNumberModel rejects one outside
			// it: with minimum 1 and maximum 10, 15 becomes 10 and -3 becomes 1.
			spinner.setModel(integer
				? new SpinnerNumberModel(Math.max(problem.minimum().get().intValue(),
					Math.min(problem.maximum().get().intValue(), current.intValue())),
					problem.minimum().get().intValue(), problem.maximum().get().intValue(), 1)
				: new SpinnerNumberModel(Math.max(problem.minimum().get().doubleValue(),
					Math.min(problem.maximum().get().doubleValue(), current.doubleValue())),
					problem.minimum().get().doubleValue(), problem.maximum().get().doubleValue(), 0.1));
			editing = spinner;
		}
		else
		{
			IgnorableProblem problem = (IgnorableProblem) value;
			ignore.setText(problem.ignoreText());
			// A null flag shows as unticked.
			ignore.setSelected(Boolean.TRUE.equals(problem.ignore().get()));
			editing = ignore;
		}
		return editing;
	}

	@Override
	public Object getCellEditorValue()
	{
		if (editing == spinner) return spinner.getValue();
		return Boolean.valueOf(ignore.isSelected());
	}
}
