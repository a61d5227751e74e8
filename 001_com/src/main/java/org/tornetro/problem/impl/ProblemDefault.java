package org.tornetro.problem.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;

/**
 * Default {@link Problem}
 */
public class ProblemDefault extends BeanDefault implements Problem
{
	private final Prop<String> description;

	private final Prop<String> name;

	private final Prop<ProblemSeverity> severity;

	/**
	 * @param description what is wrong
	 * @param name what the problem concerns, e.g. "Endpoint Analysis"
	 * @param severity how serious the problem is
	 */
	public ProblemDefault(String description, String name, ProblemSeverity severity)
	{
		// The props are named "description", "name" and "severity".
		this.description = create("description", description);
		this.name = create("name", name);
		this.severity = create("severity", severity);
	}

	@Override
	public Prop<String> description()
	{
		return description;
	}

	@Override
	public Prop<String> name()
	{
		return name;
	}

	@Override
	public Prop<ProblemSeverity> severity()
	{
		return severity;
	}

	@Override
	public String toString()
	{
		// For example, "WARNING: Endpoint Analysis: " followed by the description.
		return severity.get() + ": " + name.get() + ": " + description.get();
	}
}
