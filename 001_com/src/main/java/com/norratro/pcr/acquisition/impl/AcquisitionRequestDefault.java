/*
 * Holds the ramp and hold acquisition modes as editable bean properties, with both starting as
 * NONE unless given, and renders them as text through toString, which reads each property's
 * current value.
 */
package com.norratro.pcr.acquisition.impl;

import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.AcquisitionRequest;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * Simple default implementation of {@link AcquisitionRequest}.
 */
public class AcquisitionRequestDefault extends BeanDefault implements AcquisitionRequest {

	private final Prop<AcquisitionMode> rampMode;
	
	@Override
	public Prop<AcquisitionMode> rampMode() {
		return rampMode;
	}

	private final Prop<AcquisitionMode> holdMode;
	
	@Override
	public Prop<AcquisitionMode> holdMode() {
		return holdMode;
	}

	/**
	 * Creates with no acquisitions requested
	 */
	public AcquisitionRequestDefault() {
		// Delegating here means a new request starts with no acquisitions, so toString reports "No
		// Acquisition" until either mode is changed.
		this(AcquisitionMode.NONE, AcquisitionMode.NONE);
	}
	
	/**
	 * Creates with given initial ramp and hold modes
	 * @param rampMode
	 * @param holdMode
	 */
	public AcquisitionRequestDefault(AcquisitionMode rampMode, AcquisitionMode holdMode) {
		this.rampMode = editable(AcquisitionMode.class, "rampMode", rampMode);
		this.holdMode = editable(AcquisitionMode.class, "holdMode", holdMode);
	}
	
	@Override
	public String toString() {
		// The short text is used only when both modes are NONE; for example, ramp NONE with hold
		// set to any other mode still gives the full Ramp and Hold text.
		if(rampMode().get() == AcquisitionMode.NONE && holdMode().get() == AcquisitionMode.NONE) {
			return "No Acquisition";
		}
		return "Acquisitions, Ramp: " + rampMode().get() + ", Hold " + holdMode().get();
	}
}
