/*
 * Spectral run settings for a fused run: the wavelengths are kept in a property, and adaptive
 * deconvolution is reported as supported only when every underlying run's settings support it.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.fso.SpectralWavelengths;

import java.util.List;

import org.tornetro.properties.Prop;

class SpectralFusionDeviceRunSettings extends FusionDeviceRunSettings implements SpectralDeviceRunSettings
{
	private Prop<SpectralWavelengths> wavelengths;
	private List<SpectralDeviceRunSettings> spectralRunSettings;
	
	public SpectralFusionDeviceRunSettings(SpectralWavelengths data, List<SpectralDeviceRunSettings> spectralRunSettings) {
		wavelengths = create(SpectralWavelengths.class, "wavelengths", data);
		this.spectralRunSettings = spectralRunSettings;
	}
	
	@Override
	public Prop<SpectralWavelengths> spectralWavelengths()
	{
		return wavelengths;
	}

	@Override
	public boolean supportsAdaptiveDeconvolution()
	{
		// Stops at the first settings that do not support it; an empty list reports support. Each
		// call prints the outcome to standard output.
		for (SpectralDeviceRunSettings srs : spectralRunSettings)
		{
			if (!srs.supportsAdaptiveDeconvolution()) {
				System.out.println("Fusion project does NOT support adaptive deconvolution");
				return false;
			}
		}
		System.out.println("Fusion project supports adaptive deconvolution");
		return true;
	}
}
