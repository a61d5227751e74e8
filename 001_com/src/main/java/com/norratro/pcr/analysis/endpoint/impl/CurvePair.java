/*
 * Holds one well's two amplification curves, one per selected target; getCurve returns curve1 for
 * index 0 and curve2 for any other index.
 */
package com.norratro.pcr.analysis.endpoint.impl;

import java.util.List;

import org.tornetro.vector.Vec;

public class CurvePair {

	List<Vec> curve1;
	List<Vec> curve2;
	public CurvePair(List<Vec> curve1, List<Vec> curve2) {
		this.curve1 = curve1;
		this.curve2 = curve2;
	}
	
	public List<Vec> getCurve1() {
		return curve1;
	}
	
	public List<Vec> getCurve2() {
		return curve2;
	}
	
	public List<Vec> getCurve(int index) {
		return index == 0 ? curve1 : curve2;
	}
}
