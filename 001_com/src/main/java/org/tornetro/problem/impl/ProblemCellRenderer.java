package org.tornetro.problem.impl;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.view.problem.impl.ProblemRenderer;

/**
 * Table cell renderer for {@link org.tornetro.problem.Problem}s: the problem's
 * icon and text, with the ignore check box of an {@link IgnorableProblem} or
 * the value and range of a {@link NumberProblem} under them
 */
public class ProblemCellRenderer implements TableCellRenderer
{
	private final IconAndHTMLCellRenderer text = new IconAndHTMLCellRenderer(ProblemRenderer.get());

	private final JPanel panel = new JPanel(new BorderLayout());

	private final JCheckBox ignore = new JCheckBox();

	private final JLabel number = new JLabel();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		Component textComponent = text.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		Component extra;
		if (value instanceof IgnorableProblem)
		{
			IgnorableProblem problem = (IgnorableProblem) value;
			ignore.setText(problem.ignoreText());
			ignore.setSelected(Boolean.TRUE.equals(problem.ignore().get()));
			extra = ignore;
		}
		else if (value instanceof NumberProblem)
		{
			number.setText(numberText((NumberProblem) value));
			extra = number;
		}
		else
		{
			// A problem with nothing to edit is drawn as its text alone, without the panel.
			return textComponent;
		}
		// One panel is reused for every cell, so the previous cell's components must be removed
		// first.
		panel.removeAll();
		panel.add(textComponent, BorderLayout.CENTER);
		panel.add(extra, BorderLayout.SOUTH);
		// The text part's colours are copied so that a selected row looks selected across the
		// whole cell.
		panel.setBackground(textComponent.getBackground());
		extra.setBackground(textComponent.getBackground());
		extra.setForeground(textComponent.getForeground());
		return panel;
	}

	/**
	 * @param problem number problem
	 * @return text giving its value, range and hint
	 */
	static String numberText(NumberProblem problem)
	{
		// For example, value 5, range 1 to 10 and hint "seconds" give "5 (1 - 10) seconds".
		String s = problem.number().get() + " (" + problem.minimum().get() + " - " + problem.maximum().get() + ")";
		return problem.hint() == null ? s : s + " " + problem.hint();
	}
}
