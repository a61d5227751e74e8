/*
 * Holds the spectra and calibration curves computed for a single well. Each constructor list is
 * wrapped into its own list property, and nanometreSpectrum starts empty.
 */
package com.norratro.fso.opticalcalibration;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

public class OpticalCalibrationFrameWellResult extends BeanDefault {

	
	/**
	 * Points of the spectrum as measured per channel.
	 */
	private final Prop<CList<Vec>> rawSpectrum;
	
	
	private final Prop<CList<Vec>> smoothedSpectrum;
	
	
	/**
	 * Peak points found in the spectrum.
	 */
	private final Prop<CList<Vec>> peaks;
	
	
	/**
	 * Calibration points mapping channel to wavelength.
	 */
	private final Prop<CList<Vec>> channelToWavelength;
	
	
	private final Prop<CList<Vec>> wavelengthToIntensityCorrectionFactor;
	
	
	private final Prop<CList<Vec>> nanometreSpectrum;
	
	
	public OpticalCalibrationFrameWellResult(
			List<Vec> rawSpectrum,
			List<Vec> smoothedSpectrum,
			List<Vec> peaks,
			List<Vec> channelToWavelength,
			List<Vec> wavelengthToIntensityCorrectionFactor) {
		this.rawSpectrum = createList(Vec.class, "rawSpectrum", CListDefault.create(rawSpectrum));
		this.smoothedSpectrum = createList(Vec.class, "smoothedSpectrum", CListDefault.create(smoothedSpectrum));
		this.peaks = createList(Vec.class, "peaks", CListDefault.create(peaks));
		this.channelToWavelength = createList(Vec.class, "channelToWavelength", CListDefault.create(channelToWavelength));
		this.wavelengthToIntensityCorrectionFactor = createList(Vec.class, "wavelengthToIntensityCorrectionFactor", CListDefault.create(wavelengthToIntensityCorrectionFactor));
		// Not a constructor argument; it starts empty and has to be filled afterwards through its
		// property.
		this.nanometreSpectrum = createList(Vec.class, "nanometreSpectrum");
	}
	
	
	
	
	public Prop<CList<Vec>> rawSpectrum() {
		return rawSpectrum;
	}


	public Prop<CList<Vec>> smoothedSpectrum() {
		return smoothedSpectrum;
	}


	public Prop<CList<Vec>> peaks() {
		return peaks;
	}


	public Prop<CList<Vec>> channelToWavelength() {
		return channelToWavelength;
	}


	public Prop<CList<Vec>> wavelengthToIntensityCorrectionFactor() {
		return wavelengthToIntensityCorrectionFactor;
	}


	public Prop<CList<Vec>> nanometreSpectrum() {
		return nanometreSpectrum;
	}

}
