package org.tornetro.problem;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Named;

/**
 * A problem found by an analysis or check, to show to the user. Its name says
 * what it concerns (e.g. "Endpoint Analysis") and its description what is wrong.
 */
public interface Problem extends Bean, Named, Described
{
	/**
	 * How serious a problem is, from the most serious to the least
	 */
	public enum ProblemSeverity
	{
		/** The result cannot be relied on, or there is none */
		ERROR,
		/** The result may be affected */
		WARNING,
		/** For information only */
		INFO;
	}

	/**
	 * @return severity of the problem
	 */
	public Prop<ProblemSeverity> severity();
}
