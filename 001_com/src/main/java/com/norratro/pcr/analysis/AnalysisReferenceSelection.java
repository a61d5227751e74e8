package com.norratro.pcr.analysis;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * {@link AnalysisReferenceSelection} is a simple class for storing a basic
 * checkbox state, e.g. representing the selection of a target as a "reference target".
 */
public class AnalysisReferenceSelection extends BeanDefault implements
		AnalysisSelection {

	/**
	 * Starts out unselected.
	 */
	private final Prop<Boolean> selected = editable("selected", false);
	
	@Override
	public Prop<Boolean> selected() {
		return selected;
	}

}
