package com.norratro.pcr.analysis.fsodyecal.impl;

import com.norratro.fso.SpectralWavelengths;
import com.norratro.maths.curve.PiecewiseLinearFit;
import com.norratro.maths.util.MathsUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Static holder for correcting the dye spectrum
 * {@link TubeBleachCorrection} for details on what is being done
 *
 */
public class DyeSpectrumCorrection {
	
	/**
	 * Correct a dye spectrum, given the spectrum values,
	 * wavelengths they occurred at, a scale to divide
	 * the spectrum values by, and the correction required
	 * 
	 * @param dyeSpectrum dye spectrum data
	 * @param wavelengths wavelengths corresponding to spectrum points
	 * @param scale scale the spectrum values are divided by, ignored if null or zero
	 * @param correction correction to apply
	 * @return corrected dye spectrum values
	 */
	public static List<Double> correct(
			List<Double> dyeSpectrum,
			SpectralWavelengths wavelengths,
			Double scale,
			TubeBleachCorrection correction) {
		
		// Setup
		int size = dyeSpectrum.size();
		
		// Create a vector for the corrected spectrum points
		List<Vec> dyeSpectrumCorrected = new ArrayList<Vec>(size);
		
		// Create an empty list of negative->zero turnaround points
		double minY = Double.POSITIVE_INFINITY;
		int minX = -1;
		double previousY = 0.0d;
		List<Integer> turnAroundPositiveIndices = new LinkedList<Integer>();
		
		// Check the max value of y data
		int indexMaxY = MathsUtils.maxIndex(dyeSpectrum);
		// Indices after the peak are never treated as a turnaround, since the correction below
		// requires the last turnaround to lie before indexMaxY.
		double maxY = dyeSpectrum.get(indexMaxY);
		
		/*
		 * Correct dye spectrum,
		 * and keep track of the minimum negative point
		 * (for exponential corrections) and the
		 * negative->zero turnaround locations.
		 */
		for (int i = 0; i < dyeSpectrum.size(); i++) {
			
			// Get wavelength
			double lambda = wavelengths.indexToWavelength(i);
			double y = dyeSpectrum.get(i);
			
			// Divide by scale
			if (scale != null) {
				// A zero scale is skipped, so the values stay unscaled rather than becoming
				// infinite or NaN.
				if (scale != 0.0d) {
					y /= scale;
				}
			}
			
			// If Heaviside correction, eliminate any negative values
			if (correction == TubeBleachCorrection.HEAVISIDE) {
				if (y < 0.0d) {
					y = 0;
				}
			}
			
			// Otherwise, exponential correction
			else if (correction == TubeBleachCorrection.EXPONENTIAL) {
				
				// See if this is the minimum negative point so far
				if (y < minY) {
					minY = y;
					minX = i;
				}
				
				// See if this is the end of a non-positive region
				boolean negativeNext = (y < 0.0d);
				if (!negativeNext) {
					// A turnaround is the first non-negative index after a non-positive one; index
					// 0 never counts because previousY starts at zero.
					if ((i > 0) && (i < indexMaxY) && (previousY <= 0.0d)) {
						turnAroundPositiveIndices.add(i);
					}
				}
			}
			
			// Create new points
			Vec point = Vecs.xy(lambda, y);	
			dyeSpectrumCorrected.add(point);
			previousY = y;
		}
		
		// Make correction if exponential
		if (correction == TubeBleachCorrection.EXPONENTIAL) {
				
			// If the spectrum never goes from non-positive to non-negative, the scaled values pass
			// through unchanged.
			if (turnAroundPositiveIndices.size() < 1) {
				
				// No negative areas so nothing to do.
				
			} else {
			
				// Correct from the minimum up to the last turnaround positive index
				int indexNegativeStart = minX;
				// The last turnaround is used, so only the final non-positive run before the peak
				// is fitted; earlier runs are left as they are, apart from the zeroing below the
				// minimum.
				int indexPositiveEnd = turnAroundPositiveIndices.get(turnAroundPositiveIndices.size() - 1);
	
				// Ensure they are within bounds
				if ((indexNegativeStart < indexPositiveEnd) && (indexPositiveEnd < indexMaxY)) {
					
					// Find the start of the negative area.
					// This way, we find the minimum is found,
					// and then increasing to the turnaround.
					// Delete all positive point before the minimum.
					List<Vec> segmentNegativePoints = new ArrayList<Vec>(indexPositiveEnd - indexNegativeStart);
					for (int i = indexNegativeStart; i < indexPositiveEnd; i++) {
						Vec segmentNegativePoint = dyeSpectrumCorrected.get(i);
						// Positive points between the minimum and the turnaround are clamped to
						// zero, so they drop out of the log fit, because only strictly negative
						// values have a logarithm.
						if (segmentNegativePoint.y() > 0) {
							segmentNegativePoint = Vecs.xy(segmentNegativePoint.x(), 0.0d);
						}
						segmentNegativePoints.add(segmentNegativePoint);
					}
					
					// Extract x and y from the negative area points
					double[] xs = new double[segmentNegativePoints.size()];
					double[] ys = new double[segmentNegativePoints.size()];
					int index = 0;
					for (Vec point : segmentNegativePoints) {
						xs[index] = point.x();
						ys[index] = point.y();
						index++;
					}
					
					// Log fit over negative area
					List<Vec> segmentNegativePointsLog = new ArrayList<Vec>(segmentNegativePoints.size());
					for (int i = 0; i < xs.length; i ++) {
						// Zero and positive values are skipped; the fit models log(-y), so a
						// negative dip of -0.5 gives log(0.5), about -0.69.
						if (-ys[i] > 0.0d) {
							segmentNegativePointsLog.add(Vecs.xy(xs[i], Math.log(-ys[i])));
						}
					}
					// Only segment 0 of the fit is used; parameter 0 is taken as the intercept and
					// parameter 1 as the slope of log(-y) against wavelength.
					PiecewiseLinearFit fit = new PiecewiseLinearFit(segmentNegativePointsLog, 2, 1);
					int fitCount = 0;
					double[] fitParameters = fit.getSegmentParameters(fitCount);
					
					// Only proceed if slope is negative (line is decreasing)
					if (fitParameters[1] < 0.0d) {
						
						// Exponentiate the fitted data and add to original
						List<Vec> dyeSpectrumExp = new ArrayList<Vec>(size);
						
						/*
						 * When last below zero, up to correct,
						 * then after turn positive, assume zero.
						 */
						int correctUpToPoint = 0;
						
						for (Vec point : dyeSpectrumCorrected) {
							double xx = point.x();
							// The fitted decay is evaluated at every wavelength and added back, so
							// the final value is y + exp(a + b*lambda).
							double y = Math.exp(fitParameters[0] + fitParameters[1] * xx);
							// Every point before the minimum index is forced to zero, whatever its
							// value.
							if (dyeSpectrumExp.size() < indexNegativeStart) {
								point = Vecs.xy(xx, 0.0d);
								dyeSpectrumExp.add(point);
								continue;
							}
							double yy = point.y();
							double yyy = yy + y;
							point = Vecs.xy(xx, yyy);
							dyeSpectrumExp.add(point);
							if (yyy < 0.0d) {
								// The zeroed range grows only while it stays short of the peak
								// index.
								if (dyeSpectrumExp.size() < indexMaxY) {
									correctUpToPoint = dyeSpectrumExp.size();
								}
							}
						}
						
						// Correct up to given point
						for (int i = 0; i < correctUpToPoint; i++) {
							Vec point = dyeSpectrumExp.get(i);
							double xx = point.x();
							point = Vecs.xy(xx, 0.0d);
							dyeSpectrumExp.set(i, point);
						}
						
						// Replace corrected spectrum
						dyeSpectrumCorrected = dyeSpectrumExp;
					}					
				}
			}
		}
		
		// Convert back to lists
		List<Double> corrected = new ArrayList<Double>(dyeSpectrumCorrected.size());
		for (Vec point : dyeSpectrumCorrected) {
			corrected.add(point.y());
		}
		return corrected;
	}
}
