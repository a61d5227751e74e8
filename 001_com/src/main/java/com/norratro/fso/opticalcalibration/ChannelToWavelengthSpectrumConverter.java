/*
 * Turns a spectrum sampled per detector channel into one sampled on a fixed wavelength grid.
 * Splines built from calibration points map channel to wavelength, wavelength back to channel, and
 * wavelength to an intensity correction factor. At construction, each target wavelength gets a
 * cached Gaussian-weighted window of channels centred on its nearest channel, and convert applies
 * these windows as dot products. convertWithoutCache and intensityAtWavelength recompute weights
 * on every call over all channels within four standard deviations.
 */
package com.norratro.fso.opticalcalibration;

import com.norratro.fso.SpectralWavelengths;
import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.function.ConstantFunction;
import com.norratro.maths.function.DoubleFunctionWithParameters;
import com.norratro.maths.function.NormalPeak;
import com.norratro.maths.function.Spline;

import java.util.List;

import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * Converts a spectrum from channel indexed intensities to wavelength indexed intensities.
 */
public class ChannelToWavelengthSpectrumConverter implements Immutable {

	private final SpectralWavelengths wavelengths;

	/**
	 * Standard deviation of the Gaussian weighting, in the same units as the channel-to-wavelength
	 * output.
	 */
	private final double filterSD;	

	private final DoubleFunctionWithParameters channelToWavelengthFunction;
	
	
	/**
	 * Only exposed through its getter; nothing in this class evaluates it.
	 */
	private final DoubleFunctionWithParameters wavelengthToChannelFunction;
	
	
	private final DoubleFunctionWithParameters wavelengthToIntensityCorrectionFactorFunction;
	
	private final int channelCount;
	
	private final int filterRadius;
			
	private final int filterValuesCount;
	
	
	/**
	 * For each wavelength index, the first channel of its filter window.
	 */
	private final int[] filterOffsets;

	
	/**
	 * filterValues[w][k] is the weight applied to channel filterOffsets[w] + k.
	 */
	private final double[][] filterValues;
	
	
	/**
	 * The inverse spline uses the same points with x and y swapped. The correction spline is built
	 * from its own point list and is later evaluated at channel wavelengths.
	 */
	public ChannelToWavelengthSpectrumConverter(
			List<Vec> channelToWavelengthPoints, 
			List<Vec> channelToIntensityCorrectionFactorPoints,
			SpectralWavelengths wavelengths, double filterSD, int channelCount, int filterRadius) {
		this(
			Spline.createWithGradientsFromLastSegment(channelToWavelengthPoints), 
			Spline.createWithGradientsFromLastSegment(CurveUtils.xySwap(channelToWavelengthPoints)),
			Spline.createWithGradientsFromLastSegment(channelToIntensityCorrectionFactorPoints),
			wavelengths, filterSD, channelCount, filterRadius
		);
		
	}
	
	/**
	 * Returns a new instance that keeps both mapping functions but uses a constant correction of
	 * 1, so its filters are recomputed as plain normalised Gaussians; this instance is unchanged.
	 */
	public ChannelToWavelengthSpectrumConverter withUnityIntensityCorrection() {
		return new ChannelToWavelengthSpectrumConverter(
				channelToWavelengthFunction, wavelengthToChannelFunction, new ConstantFunction(1.0), 
				wavelengths, filterSD, channelCount, filterRadius);
	}
	
	
	private ChannelToWavelengthSpectrumConverter(
			DoubleFunctionWithParameters channelToWavelengthFunction, 
			DoubleFunctionWithParameters wavelengthToChannelFunction,
			DoubleFunctionWithParameters wavelengthToIntensityCorrectionFactorFunction,
			SpectralWavelengths wavelengths, double filterSD, int channelCount, int filterRadius) {
		this.wavelengths = wavelengths;
		this.filterSD = filterSD;
		this.channelCount = channelCount;
		
		this.filterRadius = filterRadius;
		this.filterValuesCount = 2*filterRadius + 1;
		// The window must fit inside the channel range, e.g. radius 5 needs at least 11 channels;
		// this keeps the clamped offset in cacheFilters non-negative.
		if (filterValuesCount > channelCount)
			throw new IllegalArgumentException("Cannot have more filter values than channels");
		
		this.channelToWavelengthFunction = channelToWavelengthFunction;
		this.wavelengthToIntensityCorrectionFactorFunction = wavelengthToIntensityCorrectionFactorFunction;
		this.wavelengthToChannelFunction = wavelengthToChannelFunction;
		
		filterOffsets = new int[wavelengths.size()];
		filterValues = new double[wavelengths.size()][filterValuesCount];
		
		// Must run last, since it reads the functions and arrays assigned above.
		cacheFilters();		
	}
	
	
	private void cacheFilters() {
		// Cache filters for each wavelength
		for (int wavelengthIndex = 0; wavelengthIndex < wavelengths.size(); wavelengthIndex++) {
			double wavelength = wavelengths.indexToWavelength(wavelengthIndex);
			NormalPeak normalPeak = new NormalPeak(wavelength, filterSD);
			// Find closest channel
			double minDistance = Double.POSITIVE_INFINITY;
			int closestChannel = 0;
			// Linear scan evaluating the spline at every channel, for every wavelength; on ties
			// the lower channel wins because the comparison is strict.
			for (int k = 0; k < channelCount; k++) {
				double channelWavelength = channelToWavelengthFunction.applyPrimitive(k);
				double distance = Math.abs(channelWavelength - wavelength);
				if (distance < minDistance) {
					minDistance = distance;
					closestChannel = k;
				}
			}
			
			// Find offset to filter region - the first channel of the filter corresponding to k=0 below
			int offset = closestChannel - filterRadius;
			
			// Keep within bounds
			if (offset < 0)
				offset = 0;
			// With 100 channels and radius 5, nearest channel 2 gives offset -3, clamped to 0
			// (channels 0..10). Nearest channel 97 gives 92, and 92+11 > 100, so 89 (channels
			// 89..99).
			if (offset + filterValuesCount > channelCount)
				offset = channelCount - filterValuesCount;
			
			filterOffsets[wavelengthIndex] = offset;

			// Now calculate filter values around offset, and total them to use
			// later for normalization
			double sum = 0;
			for (int k = 0; k < filterValuesCount; k++) {
				double channelWavelength = channelToWavelengthFunction.applyPrimitive(offset + k);
				double raw = normalPeak.applyPrimitive(channelWavelength);
				double intensityCorrectionFactor = wavelengthToIntensityCorrectionFactorFunction.applyPrimitive(channelWavelength);
				
				// The stored weight includes the correction factor, but the sum below collects
				// only the raw Gaussian. After division the raw weights total 1 and the stored
				// weights total the Gaussian-weighted mean correction.
				filterValues[wavelengthIndex][k] = raw*intensityCorrectionFactor;
				sum += raw;
			}
			
			// Divide each by sum in order to normalize
			for (int k = 0; k < filterValuesCount; k++) {
				// If the Gaussian is negligible across the whole window, the filter becomes all
				// zeros and convert yields 0 for that wavelength.
				if (sum <= 1e-9)
					filterValues[wavelengthIndex][k] = 0;
				else
					filterValues[wavelengthIndex][k] /= sum;
			}				
		}
	}
	
	
	/**
	 * channelIntensities needs at least channelCount entries, because windows reach up to index
	 * channelCount - 1.
	 */
	public double[] convert(double[] channelIntensities) {
		// Use cached filter values
		double[] spectrum = new double[wavelengths.size()];
		for (int wavelengthIndex = 0; wavelengthIndex < wavelengths.size(); wavelengthIndex++) {
			int offset = filterOffsets[wavelengthIndex];
			double[] filter = filterValues[wavelengthIndex];
			
			double result = 0;
			for (int k = 0; k < filter.length; k++) {
				result += filter[k]*channelIntensities[offset + k];
			}
			spectrum[wavelengthIndex] = result;
		}
		
		return spectrum;
	}
	
	
	/**
	 * Uses every channel within 4 SD rather than the fixed cached window, so results can differ
	 * from convert.
	 */
	public double[] convertWithoutCache(double[] channelIntensities) {
		double[] spectrum = new double[wavelengths.size()];
		for (int wavelengthIndex = 0; wavelengthIndex < wavelengths.size(); wavelengthIndex++) {
			spectrum[wavelengthIndex] = intensityAtWavelength(channelIntensities, 
					wavelengths.indexToWavelength(wavelengthIndex));
		}
		
		return spectrum;
	}
	
	
	public double intensityAtWavelength(double[] channelIntensities, double wavelength) {
		return intensityAtWavelengthWithFilterSD(channelIntensities, wavelength, filterSD);		
	}
	
	
	/**
	 * Loops over channelIntensities.length, not channelCount. Example with correction 1: two
	 * channels at equal distance each get weight g; intensities 10 and 20 give (10g + 20g) / 2g =
	 * 15. Returns 0 when no channel lies strictly within 4 SD.
	 */
	public double intensityAtWavelengthWithFilterSD(double[] channelIntensities, double wavelength, double filterSD) {
		NormalPeak normalPeak = new NormalPeak(wavelength, filterSD);
		
		double sum = 0;
		double sumFactor  = 0;
		for (int k = 0; k < channelIntensities.length; k++) {
			double channelWavelength = channelToWavelengthFunction.applyPrimitive(k);
			if (Math.abs(channelWavelength-wavelength) < filterSD * 4) {

				double factor = normalPeak.applyPrimitive(channelWavelength);
				double intensityCorrectionFactor = wavelengthToIntensityCorrectionFactorFunction.applyPrimitive(channelWavelength);
				sum += channelIntensities[k] * intensityCorrectionFactor * factor;
				sumFactor += factor;
			}
		}
		if (sumFactor <= 1e-9)
			return 0;
		else
			return sum / sumFactor;
	}



	public DoubleFunctionWithParameters getChannelToWavelengthFunction() {
		return channelToWavelengthFunction;
	}

	public DoubleFunctionWithParameters getWavelengthToChannelFunction() {
		return wavelengthToChannelFunction;
	}



	public DoubleFunctionWithParameters getWavelengthToIntensityCorrectionFactorFunction() {
		return wavelengthToIntensityCorrectionFactorFunction;
	}

	public SpectralWavelengths wavelengths() {
		return wavelengths;
	}

	public double getFilterSD() {
		return filterSD;
	}
	
	
}
