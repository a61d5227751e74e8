/*
 * Horizontal signed threshold marking a melt peak region; the four-value constructor spans x1 to
 * x2 at height y and always passes ZERO as the sign.
 */
package com.norratro.pcr.analysis.melt.auto.impl;

import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.graph.threshold.impl.SignedHThresholdDefault;

public class MeltPeakRegionAuto extends SignedHThresholdDefault implements SignedHThreshold{
	
	public MeltPeakRegionAuto()
	{
		super();
	}
	 
	public MeltPeakRegionAuto(String name, double x1, double x2, double y){
		super(name, x1, x2, y, SignedEnum.ZERO);
	}

}
