package com.norratro.fso;

import com.norratro.pcr.device.DeviceRunSettings;

import org.tornetro.properties.Prop;

public interface SpectralDeviceRunSettings extends DeviceRunSettings {
	
	/**
	 * Gets the spectral wavelengths of this device
	 */
	public Prop<SpectralWavelengths> spectralWavelengths();
	
	/**
	 * Returns whether the device supports adaptive deconvolution.
	 */
	public boolean supportsAdaptiveDeconvolution();

}
