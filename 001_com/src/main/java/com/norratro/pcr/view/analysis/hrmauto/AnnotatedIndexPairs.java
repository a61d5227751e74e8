package com.norratro.pcr.view.analysis.hrmauto;

import java.util.List;

/**
 * Contains index pairs with annotations
 * of the ncurve number used
 * 
 *
 */
public class AnnotatedIndexPairs {
	/**
	 * Parallel list to usedNCurve; entries at the same position are expected to belong together.
	 */
	public List<IndexPair> indices;
	public List<Integer> usedNCurve;
}
