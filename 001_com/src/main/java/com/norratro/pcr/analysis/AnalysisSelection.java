package com.norratro.pcr.analysis;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Result of a selection of an analysis result.
 * A simple boolean indicating whether that result should
 * or should not be selected.
 */
public interface AnalysisSelection extends Bean {
	
	/**
	 * Whether the indicated analysis result shall be selected.
	 * @return
	 */
	Prop<Boolean> selected();
	
}
