package com.norratro.pcr.profile.impl;

import com.norratro.pcr.profile.ThermalStage;

import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;

/**
 * A phase with thermal stages that can cycle and may possibly add acquisition stages.
 */
public interface CyclingPhaseLike {
	/**
	 * Thermal stages repeated once per cycle, in list order.
	 */
	public ListProp<ThermalStage> cycleThermalStages();
	public Prop<Integer> acquisitionStage();
}
