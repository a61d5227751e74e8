package com.norratro.pcr.analysis;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * Default implementation of {@link AnalysisExclusion}.
 * Stores a boolean indicating whether it should be
 * excluded from reports.
 */
public class AnalysisExclusionDefault extends BeanDefault implements AnalysisExclusion {	
		
	/**
	 * @see AnalysisExclusion#excluded()
	 */
	private final Prop<Boolean> excluded = editable("excluded", false);
	
	/**
	 * Starts out false, so a new entry excludes nothing until a user sets it.
	 */
	@Override
	public Prop<Boolean> excluded() {
		return excluded;
	}
	
}
