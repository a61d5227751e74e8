package org.tornetro.problem.impl;

import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;

/**
 * {@link Problem} that the user may fix by editing a number (e.g. a setting),
 * limited to a range
 */
public class NumberProblem extends ProblemDefault
{
	/**
	 * Its Number subtype decides the editor: an Integer gives a whole-number spinner stepping by
	 * 1, and any other type gives a double spinner stepping by 0.1.
	 */
	private final Prop<? extends Number> value;

	/**
	 * The bounds are read again each time the cell is drawn or edited, so changing these props
	 * moves the range.
	 */
	private final Prop<? extends Number> minimum;

	private final Prop<? extends Number> maximum;

	private final String hint;

	/**
	 * @param description what is wrong
	 * @param name what the problem concerns
	 * @param severity how serious the problem is
	 * @param value the number to edit
	 * @param minimum lowest value allowed
	 * @param maximum highest value allowed
	 */
	public NumberProblem(String description, String name, ProblemSeverity severity,
			Prop<? extends Number> value, Prop<? extends Number> minimum, Prop<? extends Number> maximum)
	{
		// Without a hint, the rendered text ends at the range.
		this(description, name, severity, value, minimum, maximum, null);
	}

	/**
	 * @param description what is wrong
	 * @param name what the problem concerns
	 * @param severity how serious the problem is
	 * @param value the number to edit
	 * @param minimum lowest value allowed
	 * @param maximum highest value allowed
	 * @param hint hint to help the user enter the number, or null
	 */
	public NumberProblem(String description, String name, ProblemSeverity severity,
			Prop<? extends Number> value, Prop<? extends Number> minimum, Prop<? extends Number> maximum,
			String hint)
	{
		super(description, name, severity);
		this.value = value;
		this.minimum = minimum;
		this.maximum = maximum;
		this.hint = hint;
	}

	/**
	 * @return the number to edit
	 */
	public Prop<? extends Number> number()
	{
		return value;
	}

	/**
	 * @return lowest value allowed
	 */
	public Prop<? extends Number> minimum()
	{
		return minimum;
	}

	/**
	 * @return highest value allowed
	 */
	public Prop<? extends Number> maximum()
	{
		return maximum;
	}

	/**
	 * @return hint to help the user enter the number, or null
	 */
	public String hint()
	{
		return hint;
	}
}
