package com.norratro.pcr.analysis;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Result of a manual exclusion of an analysis result.
 * A simple boolean indicating whether that result should
 * or should not be manually excluded from reports.
 */
public interface AnalysisExclusion extends Bean {

	/**
	 * Whether the indicated analysis result shall be excluded.
	 * @return
	 */
	Prop<Boolean> excluded();
	
}
