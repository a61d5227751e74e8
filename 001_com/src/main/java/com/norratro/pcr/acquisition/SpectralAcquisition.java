/*
 * Read-only view of one spectral reading: per-channel values plus time, temperature, setpoint and
 * a saturation flag.
 */
package com.norratro.pcr.acquisition;

import org.tornetro.properties.change.Immutable;

public interface SpectralAcquisition extends Immutable {
	public double[] getChannels();
	
	public double getTime();
	
	public double getTemp();
	
	public double getSetpoint();
	
	public boolean getSaturated();
}
