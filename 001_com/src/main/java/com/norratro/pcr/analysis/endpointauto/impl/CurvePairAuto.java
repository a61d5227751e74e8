/*
 * Holds two vector curves and returns one by index: 0 gives the first, and any other index gives
 * the second.
 */
package com.norratro.pcr.analysis.endpointauto.impl;

import java.util.List;

import org.tornetro.vector.Vec;

public class CurvePairAuto {

	List<Vec> curve1;
	List<Vec> curve2;

	public CurvePairAuto(List<Vec> c1,List<Vec> c2){ curve1 = c1;curve2 = c2; }

	public List<Vec> getCurve1(){return curve1;}
	public List<Vec> getCurve2(){return curve2;}
	public List<Vec> getCurve(int i){
		if(i == 0) return curve1;
		else return curve2;
	}
}
