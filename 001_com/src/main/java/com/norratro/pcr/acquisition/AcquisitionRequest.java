package com.norratro.pcr.acquisition;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * A request for an acquisition of data.
 */
public interface AcquisitionRequest extends Bean {
	/**
	 * @return the mode for acquisition during cycles at a temp other than profile hold temp.
	 */
	public abstract Prop<AcquisitionMode> rampMode();
	/**
	 * @return the mode for acquisition during holds at the profile hold temp.
	 */
	public abstract Prop<AcquisitionMode> holdMode();
}
