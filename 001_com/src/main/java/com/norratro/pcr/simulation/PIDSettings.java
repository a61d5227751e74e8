/*
 * Holds the editable tuning values that PID reads on every call to process, so a change takes
 * effect at the next step. The first three are the gains, the next four bound the heating and
 * cooling output ranges, and the last two clamp the feedback term.
 */
package com.norratro.pcr.simulation;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class PIDSettings extends BeanDefault {
	
	/**
	 * Demand is the error times this gain, so an error of 10 degrees gives a demand of 1, which is
	 * full output.
	 */
	private final Prop<Double> proportional = editable(
			"proportional", 0.1);
	
	/**
	 * Fraction of the gap between demand and the current feedback that the feedback closes each
	 * step.
	 */
	private final Prop<Double> integral = editable(
			"integral", 0.01);
	
	private final Prop<Double> derivative = editable(
			"derivative", 0.0);
	
	private final Prop<Double> minCoolOutput = editable(
			"minCoolOutput", 0.0);
	
	private final Prop<Double> maxCoolOutput = editable(
			"maxCoolOutput", 1.0);
	
	private final Prop<Double> minHeatOutput = editable(
			"minHeatOutput", 0.0);
	
	private final Prop<Double> maxHeatOutput = editable(
			"maxHeatOutput", 1.0);
	
	/**
	 * The wide default bounds leave the feedback effectively unclamped until they are tightened.
	 */
	private final Prop<Double> maxFeedback = editable(
			"maxFeedback", 9999.0);
	
	private final Prop<Double> minFeedback = editable(
			"minFeedback", -9999.0);
	
	public Prop<Double> proportional() { return proportional; }
	public Prop<Double> integral() { return integral; }
	public Prop<Double> derivative() { return derivative; }
	public Prop<Double> minCoolOutput() { return minCoolOutput; }
	public Prop<Double> maxCoolOutput() { return maxCoolOutput; }
	public Prop<Double> minHeatOutput() { return minHeatOutput; }
	public Prop<Double> maxHeatOutput() { return maxHeatOutput; }
	public Prop<Double> maxFeedback() { return maxFeedback; }
	public Prop<Double> minFeedback() { return minFeedback; }
}
