/*
 * Holds a fixed set of acquisition settings (excitation time, acquisition time and dye brightness)
 * as named properties created once in the constructor.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.pcr.acquisition.DyeBrightness;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;

/**
 * Saved set of standard acquisition properties
 *
 */
public class Real32AcquisitionPreset extends BeanDefault implements Immutable {
	private final Prop<Double> excitationTime;
	private final Prop<Double> acquisitionTime;
	private final Prop<DyeBrightness> dyeBrightness;

	/**
	 * The names listed match the property names given to create and createEnum, in the same order
	 * as the constructor parameters.
	 */
	@Using({"excitationTime", "acquisitionTime", "dyeBrightness"})
	public Real32AcquisitionPreset(double excitationTime, double acquisitionTime, DyeBrightness dyeBrightness) {
		this.excitationTime = create("excitationTime", excitationTime);
		this.acquisitionTime = create("acquisitionTime", acquisitionTime);
		this.dyeBrightness = createEnum(DyeBrightness.class, "dyeBrightness", dyeBrightness);
	}

	public Prop<Double> excitationTime() {
		return excitationTime;
	}

	public Prop<Double> acquisitionTime() {
		return acquisitionTime;
	}

	public Prop<DyeBrightness> dyeBrightness() {
		return dyeBrightness;
	}	
}
