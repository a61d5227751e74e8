package com.norratro.pcr.analysis.hrmauto.impl;

import com.norratro.pcr.PCR;

import java.util.Collections;
import java.util.Set;

import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.IgnorableProblem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;

/**
 * A {@link Problem} which can be ignored, and specifies a set of items to which
 * the issue applies. If the problem is ignored, the set of items returned here
 * can be acted upon e.g. removed from some group.
 *
 */
public class IgnorableProblemWithSelection extends IgnorableProblem {

    private Set<Integer> associatedSelection;
    
    private IgnorableProblemWithSelection(String title, String description,
			Problem.ProblemSeverity severity, Prop<Boolean> ignoreProperty,
			String ignoreText, Set<Integer> associatedSelection) {
		super(title, description, severity, ignoreProperty, ignoreText);
		// Wraps the given set as read-only, so callers cannot alter the selection; the set passed
		// in must not be null.
		this.associatedSelection = Collections.unmodifiableSet(associatedSelection);
	}

	/** The selection of items associated with the problem */
	public Set<Integer> associatedSelection() {
    	return associatedSelection;
    }
    
    /**
     * Returns an {@link IgnorableProblemWithSelection} if the app is in appropriate 
     * mode, otherwise returns a standard Problem
     */
    public static Problem ignorableProblemWithSelection(String title, String description,
			Problem.ProblemSeverity severity, Prop<Boolean> ignoreProperty,
			String ignoreText, Set<Integer> selection) {
        // When the settings forbid ignoring problems, a plain ProblemDefault is returned, dropping
        // the ignore property, ignore text and selection, so callers must not assume the subtype.
        if(PCR.settings().canIgnoreProblem()) {
            return
                new IgnorableProblemWithSelection(title, description, severity, ignoreProperty, 
                        ignoreText, selection);
        }
        return new ProblemDefault(title, description, severity);
    }
}
