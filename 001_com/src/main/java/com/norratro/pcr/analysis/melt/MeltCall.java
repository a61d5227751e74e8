/*
 * Declares the result type of the melt analysis list settings, and each result carries a curve.
 * Every value is exposed as a Prop, so callers read and set results through it.
 */
package com.norratro.pcr.analysis.melt;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.curve.HasCurve;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * A Bean, so its values live in named props like the other results in this package.
 */
public interface MeltCall 
extends Bean, HasCurve
{
	public Prop<CList<MeltPeak>> meltPeaksAuto();
	public Prop<CList<MeltPeak>> meltPeaks();
	public Prop<String> meltPeaksString();
	public Prop<CList<Vec>> smoothDifferentiatedCurve();
	public Prop<CList<Vec>> rawDifferentiatedCurve();
	public Prop<CList<Vec>> rawCurve();
	public Prop<CMap<String, Double>> parameters();	
}
