package org.tornetro.problem.impl;

import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;

/**
 * {@link Problem} that the user may choose to ignore, through a check box
 * bound to a Boolean property
 */
public class IgnorableProblem extends ProblemDefault
{
	/**
	 * Null is shown as an unticked box by both the cell renderer and the cell editor.
	 */
	private final Prop<Boolean> ignore;

	/**
	 * Shown beside the check box both while the cell is drawn and while it is edited.
	 */
	private final String ignoreText;

	/**
	 * @param description what is wrong
	 * @param name what the problem concerns
	 * @param severity how serious the problem is
	 * @param ignore property that is true while the problem is ignored
	 * @param ignoreText text shown beside the ignore check box
	 */
	public IgnorableProblem(String description, String name, ProblemSeverity severity,
			Prop<Boolean> ignore, String ignoreText)
	{
		super(description, name, severity);
		this.ignore = ignore;
		this.ignoreText = ignoreText;
	}

	/**
	 * @return property that is true while the problem is ignored
	 */
	public Prop<Boolean> ignore()
	{
		return ignore;
	}

	/**
	 * @return text shown beside the ignore check box
	 */
	public String ignoreText()
	{
		return ignoreText;
	}
}
