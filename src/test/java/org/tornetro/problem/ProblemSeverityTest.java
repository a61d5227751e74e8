/*
 * Checks that sorting problems by their severity puts the error first, then the warning, then the
 * info, so the severity values order from most to least serious.
 */
package org.tornetro.problem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.problem.Problem.ProblemSeverity;
import org.tornetro.problem.impl.ProblemDefault;

class ProblemSeverityTest
{
	@Test
	void severityOrdersProblemsMostSeriousFirst()
	{
		List<Problem> problems = new ArrayList<Problem>(Arrays.<Problem>asList(
			new ProblemDefault("note", "Analysis", ProblemSeverity.INFO),
			new ProblemDefault("no data", "Analysis", ProblemSeverity.ERROR),
			new ProblemDefault("noisy", "Analysis", ProblemSeverity.WARNING)));
		// The comparison uses the severity values' own ordering, so this test pins down the order
		// in which ProblemSeverity declares them.
		problems.sort(Comparator.comparing(p -> p.severity().get()));
		assertEquals(Arrays.asList("no data", "noisy", "note"),
			Arrays.asList(problems.get(0).description().get(), problems.get(1).description().get(),
				problems.get(2).description().get()));
	}
}
