/*
 * Signed horizontal threshold built from explicit values or from another threshold; every
 * constructor except the empty one passes true as the parent's final flag.
 */
package com.norratro.pcr.analysis.melt.auto.impl;

import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.graph.threshold.impl.SignedHThresholdDefault;

public class UserModifiedSignedHThresholdAuto extends SignedHThresholdDefault implements SignedHThreshold
{
	
	public UserModifiedSignedHThresholdAuto()
	{
		super();
	}
	 
	public UserModifiedSignedHThresholdAuto(String name, double x1, double x2, double y, SignedEnum sign, int blank){
		super(name, x1, x2, y, sign, true);
	}
	
	/**
	 * Copies name, both x bounds, height and sign from the given threshold.
	 */
	public UserModifiedSignedHThresholdAuto(SignedHThreshold threshold){
		super(threshold.name().get(), threshold.x1().get(), threshold.x2().get(), 
				threshold.y().get(), threshold.sign().get(), true);
	}

	/**
	 * Same copy as above, but newName replaces the source threshold's name.
	 */
	public UserModifiedSignedHThresholdAuto(SignedHThreshold threshold, String newName)
	{
		super(newName, threshold.x1().get(), threshold.x2().get(), 
				threshold.y().get(), threshold.sign().get(), true);
	}
}
