/*
 * Builds one ChannelToWavelengthSpectrumConverter per well from the calibration data and routes
 * each raw spectrum to the converter at its well index. The well list is read only once, in the
 * constructor, so wells added to the calibration later get no converter.
 */
package com.norratro.fso.opticalcalibration;

import com.norratro.fso.SpectralWavelengths;
import com.norratro.pcr.acquisition.fso.PerWellSpectralConverter;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.collection.CList;

/**
 * Converts raw spectra to corrected wavelength-and-intensity curves.
 */
public class SpectralConverter implements PerWellSpectralConverter {

	/** Supports each individual conversion */
	private final List<ChannelToWavelengthSpectrumConverter> converters;
	
	/**
	 * Constructor
	 * 
	 * @param calibration SpectralCalibrationData
	 * @param wavelengths SpectralWavelengths
	 * @param intensityConversionMultiplierToCountsPerMs 
	 * @param channelsStart
	 * @param channelResolution
	 */
	public SpectralConverter(
			SpectralCalibrationData calibration,
			SpectralWavelengths wavelengths,
			double intensityConversionMultiplierToCountsPerMs, 
			int channelsStart, int channelResolution) {
		
		CList<SpectralCalibrationData.PerWellData> l = calibration.dataList().get();
		// Sized to the well count; because the list is walked in order, converter i serves well i.
		this.converters = new ArrayList<>(l.size());
		for(SpectralCalibrationData.PerWellData d : l) {
			// All converters share the same wavelengths, multiplier, start channel and resolution;
			// only the per-well point lists differ.
			converters.add(
					new ChannelToWavelengthSpectrumConverter(
					d.getChannelToWavelength(),
					d.getWavelengthToIntensityCorrectionFactor(),
					wavelengths,
					intensityConversionMultiplierToCountsPerMs,
					channelsStart,
					channelResolution));
		}
	}
	
	/**
	 * @see com.norratro.pcr.acquisition.fso.PerWellSpectralConverter#convert(int, double[])
	 */
	@Override
	public double[] convert(int perWellIndex, double[] intensities) {
		// perWellIndex must lie in 0 to wells-1; any other value makes List.get throw
		// IndexOutOfBoundsException.
		return converters.get(perWellIndex).convert(intensities);
	}

}
