package com.norratro.pcr.analysis.algo.modelamp;

import static com.norratro.maths.curve.CurveUtils.findMeanInIndexInterval;
import static com.norratro.maths.curve.CurveUtils.findMeanInValueInterval;
import static com.norratro.maths.curve.CurveUtils.subtractLinearRegression;
import static com.norratro.pcr.analysis.quantification.impl.QAnalysis.analyseByTime;
import static java.lang.Math.exp;
import static java.lang.Math.log10;
import static java.lang.Math.pow;
import static org.tornetro.vector.Vecs.nvec;
import static org.tornetro.vector.Vecs.xy;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.LinearRegression;
import com.norratro.maths.interval.integer.IntegerIntervalDefault;
import com.norratro.modelamp.ModelAmpFitting;
import com.norratro.modelamp.ModelAmpFittingResult;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisException;
import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.impl.CQCallDefault;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.collection.CList;
import org.tornetro.util.GeneralUtils;
import org.tornetro.vector.Vec;

/**
 * Utility class for performing cq analysis using the ModelAmp package
 */
public class CQUsingModelAmp {
	@SuppressWarnings("unused")
	private static final boolean FIT_NEGATIVE_CURVES_TOO = true;
	
	private static final Logger logger = GeneralUtils.logger(CQUsingModelAmp.class);
	
	/** Amplification parameter name */
	public static final String AMPLIFICATION = "Amplification";
	/** Intensity parameter name */
	public static final String INTENSITY = "Intensity";
	/** Inflection parameter name */
	public static final String INFLECTION = "Inflection";
	/** Efficiency parameter name: exp of the fitted efficiency factor */
	public static final String EFFICIENCY = "Efficiency";
	/** Slope parameter name */
	public static final String SLOPE = "Slope";
	/** Offset parameter name */
	public static final String OFFSET = "Offset";
	
	/** Early cycle count parameter name */
	public static final String EARLY_CYCLE_COUNT = "Early cycle count";
	
	/** Curve fitness parameter name */
	public static final String AMPLIFICATION_RATIO = "Amplification ratio";
	
	/** Linear fitness parameter name */
	public static final String LINFIT_RATIO = "Linear fit ratio";
	
	// Fraction of the 75th percentile amplification a positive call must exceed to
	// be included in the legacy mean. A value of 0 means that there is no such limit.
	private static final double MIN_AMP_FACTOR = (QAnalysis.analyseByTime() ? 0 : 0.2);

	/**
	 * Compute an approximate integrated intensity of the fitted curve over a
	 * window ending at the inflection point.
	 * 
	 * The window start is bounded below by the lead-in, and the window end is 
	 * bounded above by the data inflection plus the intensity offset.
	 * The result is the smaller of the rise of the sigmoid alone and the rise
	 * including the linear background across the window, each divided by 0.45.
	 * 
	 * @param result
	 * @param intensityOffset Number of observable cycles beyond the DataInflection point
	 * @param leadIn Lead-in of the fit
	 * @return the integrated intensity
	 */
	private static double intensity(ModelAmpFittingResult result, double intensityOffset, double leadIn) {
		double a = result.amplification();
		double b = result.inflection();
		double dataInflection = result.dataInflection();
		double k = result.efficiencyFactor();
		double m = result.slope();
		
		// Half-width of the window before the inflection point (infinite here)
		double halfLinearRegion = Math.log(Double.POSITIVE_INFINITY - 1.0) / k;
		
		// The window runs from before the inflection point up to it
		double windowA = b - halfLinearRegion;
		double windowB = b;
		
		// The window can't begin before the lead-in
		if (windowA < leadIn) windowA = leadIn;			
		
		// The window can't extend beyond the observable limit
		double observableLimit = dataInflection + intensityOffset;
		// Only the end is clamped. If the clamped end falls below the lead-in, the window is
		// reversed and both rises come out negative.
		if (windowB > observableLimit) windowB = observableLimit;
		
		// Values of the sigmoid at the window limits
		double F1 = a / (1 + Math.exp(k * (b - windowA)));
		// At windowB == b the exponent is zero, so F2 is a/2. For example, a = 1000 with windowA
		// far before b gives F1 near 0, so bound1 is about 500 / 0.45, roughly 1111.
		double F2 = a / (1 + Math.exp(k * (b - windowB)));
		
		// Rise of the sigmoid alone across the window
		double bound1 = (F2 - F1) / 0.45;
		
		// Rise including the linear background across the window
		double bound2 = (F2 + windowB * m - (F1 + windowA * m)) / 0.45;

		// With a negative slope the background lowers the rise, so bound2 wins; with a positive
		// slope bound1 does. Either way the linear background never raises the intensity.
		return Math.min(bound1, bound2);			
	}
	
	/**
	 * Test if mid is strictly between lim1 and lim2
	 * 
	 * @param lim1
	 * @param lim2
	 * @param mid
	 * @return true iff mid is strictly between the limits
	 */
	public static boolean indeterminateValue(double lim1, double lim2, double mid) {
		// The limits may come in either order, so a high-to-low threshold pair works the same as a
		// low-to-high one. If the limits are equal, no value is between them.
		double lo = Math.min(lim1, lim2);
		double hi = Math.max(lim1, lim2);
		if (mid > lo && mid < hi) return true;
		return false;
	}
	
	/**
	 * Test if mid is above the lower of the two given limits
	 * 
	 * @param lim1
	 * @param lim2
	 * @param mid
	 * @return true iff mid is strictly greater than the lower limit
	 */
	public static boolean posOctant(double lim1, double lim2, double mid) {
		// Only the lower limit matters. Any value above the smaller of the two passes, including
		// values above both limits.
		double lo = Math.min(lim1, lim2);
		return (mid > lo);
	}
	
	/**
	 * Carry out Cq analysis on a single curve using model amplification
	 * 
	 * If not pqiform and the amplification ratio is less than ampThreshold, 
	 * or the linear fit ratio is less than minAmpRatio, a negative is returned.
	 * 
	 * In the default method, if minEfficiency >= 1 and the predicted efficiency 
	 * is less than minEfficiency, a negative is returned.
	 * 
	 * If not pqiform, ampThreshold is non-zero, minInflection >= 0.001 and the 
	 * predicted inflection is less than minInflection, a negative is returned.
	 * 
	 * Otherwise, the fitted cq is given as the Cq. 
	 * 
	 * @param unscaledCurve raw curve data to be analysed.
	 * @param method Curve fitting method to use
	 * @param ampThreshold minimum amplification ratio to call curve positive
	 * @param minAmpRatio Minimum linear fit ratio
	 * @param minEfficiency if >= 1 then require efficiency to be at least this 
	 * @param minInflection if >= 0.001 then require inflection to be at least this 
	 * @param useLinearThreshold
	 * @param ampEffLoThr
	 * @param qThreshLo
	 * @param ampEffHiThr
	 * @param qThreshHi
	 * @param useThreshSlope
	 * @param minEfficiencyAtThreshold
	 * @param thrLogQSpan
	 * @param fitLogQ
	 * @param logQSpan
	 * @param pqiform
	 * @param pAndq minimum log10 of the linear fit ratio
	 * @param efficiencyLow
	 * @param minPandQ minimum intensity
	 * @param intensityOffset Number of observable cycles beyond the DataInflection point
	 * @param enableIndeterminate
	 * @param thrLogQ
	 * @param efficiencyHiThr
	 * @param iThr
	 * @param positiveIfIndeterminate if true, indeterminate calls are positive
	 * @return the called cq
	 * @throws AnalysisException if the analysis fails
	 */
	public static CQCall call(
					List<Vec> unscaledCurve, 
					ModelAmpFitting method, 
					double ampThreshold, 
					double minAmpRatio, 
					double minEfficiency, 
					double minInflection,
					boolean useLinearThreshold,
					double ampEffLoThr,
					double qThreshLo,
					double ampEffHiThr,
					double qThreshHi,
					boolean useThreshSlope,
					double minEfficiencyAtThreshold,
					double thrLogQSpan, 
					double fitLogQ,
					double logQSpan,
					boolean pqiform,
					double pAndq,
					double efficiencyLow,
					double minPandQ,
					double intensityOffset,
					boolean enableIndeterminate,
					double thrLogQ,
					double efficiencyHiThr,
					double iThr,
					boolean positiveIfIndeterminate
					) throws AnalysisException {
		// A null curve gives a null call, not an exception. Callers must allow for null entries;
		// the normalisers below pass them through unchanged.
		if (unscaledCurve == null) {
			return null;
		}
		
		List<Vec> curve;
		// In time mode, x is divided by 60, so 120 becomes 2.0. Every later x comparison uses
		// these scaled units, including the cq limit of last x + 5.
		if (!analyseByTime()) {
			curve = unscaledCurve;
		} else {
			// Scale each x value by 1/60
			double xScale = 1.0 / 60.0;
			curve = CurveUtils.scale(unscaledCurve, xy(xScale, 1.0));
		}
		
		// The checks below can only clear this flag, the threshold-slope branch included.
		// The order of the checks therefore matters.
		boolean positive = true;

		try {
			// An IllegalArgumentException raised from here to the end of the try is rethrown as
			// AnalysisException. Any other RuntimeException becomes a negative call with default
			// parameters.
			ModelAmpFittingResult result = method.fitCurve(curve, analyseByTime());
			double k = result.efficiencyFactor();
			double efficiency = exp(k);
			double a = result.amplification();
			double b = result.inflection();
			// The intensity is computed for every curve, even when pqiform is off and it decides
			// nothing. It is still stored in the parameters.
			double intensity = intensity(result, intensityOffset, result.leadIn());
					
			boolean indeterminate = false;
			
			double ampRatio = result.amplificationRatio();
			if (!pqiform && 
				(ampRatio < ampThreshold))
				positive = false;
			
			double linFitRatio;
			linFitRatio = result.amplificationQuality();
			if (!pqiform && 
				(linFitRatio < minAmpRatio))
				positive = false;
			// In pqiform mode the amplification-ratio, minimum-inflection and cq-range checks are
			// all bypassed. Only efficiency, quality (10^pAndq, for example pAndq = 2 requires a
			// ratio of at least 100) and intensity decide.
			if (pqiform) {
				if (
					(efficiency < efficiencyLow) ||
					(linFitRatio < pow(10,pAndq)) || // Here pAndq is in log Q units
			    	(intensity < minPandQ))
					positive = false;
				// Indeterminacy is considered only when all three values clear their lower limits.
				// A value inside any one fuzzy band then marks the call indeterminate, even if
				// another check already made it negative.
				if (enableIndeterminate) {
					// Check for correlated indeterminacy
					if (posOctant(efficiencyLow, efficiencyHiThr, efficiency) &&
						posOctant(pow(10, pAndq), pow(10, thrLogQ), linFitRatio) &&
						posOctant(minPandQ, iThr, intensity)) { 
						if (indeterminateValue( // Fuzzy region shared by efficiency
								efficiencyLow, efficiencyHiThr, 
								efficiency)) {
							System.out.println(
								"Indeterminate on P " + efficiency + ", between " + efficiencyLow
									+ " and " + efficiencyHiThr);
							indeterminate = true;
							}						
						if (indeterminateValue( // and quality values
								pow(10,pAndq), pow(10,thrLogQ), 
								linFitRatio)) {
							System.out.println(
								"Indeterminate on Q " + log10(linFitRatio) + ", between " + pAndq
									+ " and " + thrLogQ);
							indeterminate = true;
							}						
						if (indeterminateValue( // and intensity values
								minPandQ, iThr, 
								intensity)) {
							System.out.println(
								"Indeterminate on I " + intensity + ", between " + minPandQ
									+ " and " + iThr);
							indeterminate = true;
						}						
					}
				} 
			} else if (useThreshSlope) {
				// Here we test static q first, then p
					if (linFitRatio > pow(10,fitLogQ + logQSpan)) 
					positive = positive && efficiency > minEfficiencyAtThreshold;
						else if(efficiency > minEfficiencyAtThreshold + thrLogQSpan) 
						positive = positive && (linFitRatio > pow(10,fitLogQ));
						else positive = positive && (
							efficiency > 
							minEfficiencyAtThreshold + thrLogQSpan - 
							thrLogQSpan * 
							(linFitRatio - pow(10,fitLogQ)) / 
							(pow(10,fitLogQ+logQSpan) - pow(10,fitLogQ))
							);
				} else 
					if (useLinearThreshold) {
					// Find the threshold against which we need to 
					// compare efficiency
					double thresholdEfficiency;
					// Here we bound from above and below
					if (linFitRatio < qThreshLo) 
						thresholdEfficiency = ampEffLoThr; 
					else if (linFitRatio > qThreshHi) 
						thresholdEfficiency = ampEffHiThr;
					else {
						// Linear interpolation between the two thresholds
						thresholdEfficiency = 
							(linFitRatio - qThreshLo) / (qThreshHi - qThreshLo) * 
								(ampEffHiThr - ampEffLoThr) + ampEffLoThr;
						}
					
					if (efficiency < thresholdEfficiency)
						positive = false;
				} else
				// Default old method
				if ((minEfficiency >= 1) && (efficiency < minEfficiency))
					positive = false;
			
			// Minimum inflection check
			if (!pqiform &&
				(ampThreshold != 0) && 
				(minInflection >= 0.001) &&
				(b < minInflection))
				positive = false;
			
			Double cq = result.cq();
			
			// The fitted cq must exist and lie between 0 and 5 beyond the last x value
			if (!pqiform && 
				(ampThreshold != 0) && 
				((cq == null) || (cq < 0) || (cq > (curve.get(curve.size() - 1).x() + 5))))
					{
						positive = false;
						// An out-of-range cq clears indeterminacy, so positiveIfIndeterminate
						// below cannot revive the call.
						indeterminate=false; 
					}
			
			// This comes after every negative check, so an indeterminate result can override any
			// one of them except the cq-range check.
			if (positiveIfIndeterminate) positive = positive || indeterminate;
			
			if (!positive) {
				// A negative call always reports CQ_FOR_NEGATIVE, whatever cq the fit produced.
				cq = PCR.CQ_FOR_NEGATIVE;
			}

			List<Vec> unscaledFitCurve = result.fitCurve();
			
			// The scaled fit curve is built here but is not placed in the returned call; the
			// unscaled fit curve is passed instead.
			List<Vec> scaledFitCurve = new ArrayList<Vec>(unscaledFitCurve.size());
			
			// Subtract the linear background from the fit curve and scale by the amplification
			double rawIntercept=result.offset();
			double rawSlope=result.slope();
			
            for (Vec v : unscaledFitCurve) {
                if (!(v instanceof Vec)) continue;
                Vec vec = (Vec) v;
                double rawx = vec.x();
                double rawy = vec.y();
				double linval = rawIntercept+rawSlope*rawx;
                // If the amplification is 0, these y values become infinite or NaN.
                scaledFitCurve.add(xy(rawx, (rawy - linval) / a));
            }
			
			Map<String, Double> params = new HashMap<String, Double>();
			params.put(AMPLIFICATION, a);
			params.put(INFLECTION, b);
			params.put(EFFICIENCY, efficiency);
			params.put(SLOPE, rawSlope);
			params.put(OFFSET, rawIntercept);
			params.put(LINFIT_RATIO, linFitRatio);
			params.put(AMPLIFICATION_RATIO,ampRatio);
			params.put(EARLY_CYCLE_COUNT, (double)method.getEarlyCycleCount());
			params.put(INTENSITY,intensity);
			// The curve passed in is the x-scaled one, so stored x values are in minutes in time
			// mode.
			return new CQCallDefault(
					cq, 
					0.0, // cq error
					positive, 
					params, 
					curve, 
					unscaledFitCurve, 
					indeterminate);
		} catch (IllegalArgumentException e) {
			// This happens when the computation fails, e.g. due to insufficient data
			e.printStackTrace();
			// A fit that rejects its input aborts the whole analysis instead of producing a
			// negative call.
			throw new AnalysisException("Analysis failed - may have too few cycles.", e);
		} catch (RuntimeException e) {
			// Any other failure gives a negative call with default parameters
			logger.log(Level.WARNING, "Runtime exception fitting data", e);
			Map<String, Double> params = new HashMap<String, Double>();
			params.put(AMPLIFICATION, 0.0);
			// These placeholder parameters keep later lookups of AMPLIFICATION, OFFSET and SLOPE
			// from returning null. Note that amplification 0 will divide by zero in positive
			// normalisation.
			params.put(INFLECTION, 15.0);
			params.put(EFFICIENCY, 2.0);
			params.put(SLOPE, 0.0);
			params.put(OFFSET, 0.0);
			params.put(LINFIT_RATIO, 0.0);
			params.put(AMPLIFICATION_RATIO,0.0);
			params.put(EARLY_CYCLE_COUNT, 0.0);
			params.put(INTENSITY, 0.0);
			return new CQCallDefault(PCR.CQ_FOR_NEGATIVE, 0.0, false, params, curve);
		}		
	}

	/**
	 * Obtain the mean amplification over all positive calls in a list
	 * @param cqCalls
	 * @return the mean amplification over all positive calls in a list, or 1 if there are none
	 */
	public static double meanPositiveAmplification(List<CQCall> cqCalls) {
		double mean;
		double meanAmp = 0;
		int count = 0;
		for (CQCall cqCall : cqCalls) {
			// If there is a CQ call and it's positive
			if (cqCall != null && cqCall.positive().get()) {
				// Add the amplification to the mean
				meanAmp += cqCall.parameters().get().get(AMPLIFICATION);
				count++;
			}
		}
		// Returns 1 when nothing is positive, so scaling by the mean leaves negatives unscaled
		// instead of dividing by zero.
		mean = 1.0;
		if (count > 0) {
			mean = meanAmp / count;
		}
		return mean;
	}
	
	
	/**
	 * Normalise the given cqCalls according to the correction mode.
	 * 
	 * LEGACY uses the legacy normalisation, NONE returns the calls unchanged.
	 * Otherwise positive calls have their linear background subtracted, and
	 * in FULL mode are also scaled by their amplification. Negative calls have
	 * a linear regression over their background region subtracted and are 
	 * scaled by the mean positive amplification, or not scaled in 
	 * BACKGROUND mode.
	 * 
	 * @param cqCalls
	 * @param firstLeadInSample first lead-in sample for legacy mode
	 * @param lastLeadInSample last lead-in sample for legacy mode
	 * @param correctBackground the correction mode
	 * @param bMode start of the background region
	 * @param meanBLength number of points in the background region
	 * @return A List of normalised CQCalls
	 */
	public static List<CQCall> normaliseCallCurves(
			List<CQCall> cqCalls, 
			int firstLeadInSample, 
			int lastLeadInSample,
			CurveCorrectionMode correctBackground, 
			int bMode,
			int meanBLength) {
		// Legacy mode ignores bMode and meanBLength and uses the lead-in samples instead.
		if (correctBackground == CurveCorrectionMode.LEGACY) {
			return normaliseCallCurvesLegacy(
				cqCalls,
				firstLeadInSample,
				lastLeadInSample);
		}
		
		if (correctBackground == CurveCorrectionMode.NONE) {
			return cqCalls;
		}
		boolean correctDownCurve = correctBackground == CurveCorrectionMode.FULL;
		
		// Compute the mean amplitude over positive calls in the list
		double mean = meanPositiveAmplification(cqCalls);

		// Negative calls are not scaled in BACKGROUND mode
		if (correctBackground == CurveCorrectionMode.BACKGROUND) {
			// Mean is forced to 1, so negatives still get background subtraction but no scaling.
			mean = 1;
		}
		
		List<CQCall> newCQCalls = new ArrayList<CQCall>(cqCalls.size());
		
		// For each CQ call
		for (int i = 0; i < cqCalls.size(); i++) {
			CQCall cqCall = cqCalls.get(i);
			if (cqCall == null) {
				newCQCalls.add(null);
				continue;
			}
			// Positive calls always have their background subtracted. Only FULL mode also divides
			// by their own amplification.
			if ((cqCall != null) && cqCall.positive().get()) {
				// If cqCall is positive, then normalise by fit parameters
				newCQCalls.add(normalize(cqCall, true, correctDownCurve));
			} else {
				// Subtract the background regression from the curve
				// and scale to the mean amplification
				newCQCalls.add(negativeNormalizeByBaseline(cqCall, mean, bMode, meanBLength));
			}
		}
		return newCQCalls;
	}
	
	/**
	 * Normalise the given CQCall by its fit parameters
	 * 
	 * @param cqCall
	 * @param correct whether to subtract the linear background
	 * @param correctDownCurve whether to divide by the amplification
	 * @return normalised CQCall
	 */
	private static CQCall normalize(CQCall cqCall, boolean correct, boolean correctDownCurve) {
		double mAmp = cqCall.parameters().get().get(AMPLIFICATION);
		double cAmp = cqCall.parameters().get().get(OFFSET);
		double m = cqCall.parameters().get().get(SLOPE);

		// Build a new curve
		CList<Vec> subtractedCurve = cqCall.curve().get();
		// Each new point is wrapped with nvec around its original point. This is presumably so it
		// keeps whatever the original carried beyond x and y.
		List<Vec> newCurve = new ArrayList<Vec>(subtractedCurve.size());

		for (Vec vec : subtractedCurve) {
			double nx = vec.x();
			double yOffset = correct ? (cAmp + m * nx) : 0;
			double scale = correctDownCurve ? mAmp : 1;
			// The offset and slope are in the fit's own x units, which are minutes in time mode.
			// They match the stored curve because call stores the scaled curve.
			newCurve.add(nvec(xy(nx, (vec.y() - yOffset) / scale), vec));
		}
		
		// If there is a fit curve
		CList<Vec> subtractedFitCurve = cqCall.fitCurve().get();
		List<Vec> newFitCurve = new ArrayList<Vec>((subtractedFitCurve == null) ? 0 : subtractedFitCurve.size());
		
		if (subtractedFitCurve != null) {

			for (Vec vec : subtractedFitCurve) {
				double nx = vec.x();
				double yOffset = correct ? (cAmp + m * nx) : 0;
				double scale = correctDownCurve ? mAmp : 1;
				newFitCurve.add(xy(nx, (vec.y() - yOffset) / scale));
			}
			
		}
		
		// Handle case where there was no fit curve
		if (subtractedFitCurve == null)
			return new CQCallDefault(
					cqCall.cq().get(),
					cqCall.cqError().get(),
					cqCall.positive().get(),
					cqCall.parameters().get(),
					newCurve, 
					null,
					cqCall.indeterminate().get());

		return new CQCallDefault(
				cqCall.cq().get(),
				cqCall.cqError().get(),
				cqCall.positive().get(),
				cqCall.parameters().get(),
				newCurve, 
				newFitCurve,
				cqCall.indeterminate().get());
	}

	/**
	 * Perform a negative normalisation by fitting the initial background and subtracting it
	 * 
	 * @param cqCall
	 * @param mAmp amplification to scale by
	 * @param bMode start of the background region, as an x value when analysing by time, otherwise as an index
	 * @param meanBLength number of points in the background region
	 * @return Normalised CQCall with negative background corrected
	 */
	private static CQCall negativeNormalizeByBaseline(
			CQCall cqCall, 
			double mAmp, 
			int bMode, 
			int meanBLength) {
		// Get the curve points
		List<Vec> points = cqCall.curve().get();
		
		// Take only the background points
		List<Vec> backgroundPoints = new ArrayList<Vec>(points.size());
		// In time mode bMode is compared with x values; otherwise it is a zero-based index. Either
		// way, at most meanBLength points are taken from that start.
		int idx = 0;
		for (Vec point : points) {
			if (analyseByTime()) {
				if (point.x() < bMode) {
					continue;
				}
				if (backgroundPoints.size() < meanBLength) {
					backgroundPoints.add(point);
				}
			} else {
				if (idx++ < bMode) {
					continue;
				}
				// stop after taking meanBLength points
				if (backgroundPoints.size() < meanBLength) {
					backgroundPoints.add(point);
				}
			}
		}
		
		// Subtract the regression offset from the points and scale
		double offset = 0;
		double slope = 0;
		// With fewer than two background points there is no regression, so only scaling is
		// applied, with zero offset and slope.
		if (backgroundPoints.size() >= 2) {
			LinearRegression regression = LinearRegression.on(backgroundPoints);
			offset = regression.offset();
			slope = regression.gradient();
		}
		// Dividing y by mAmp; a mean of 1 leaves the curve's magnitude unchanged.
		Vec scale = xy(1, 1.0 / mAmp);
		points = subtractLinearRegression(points, offset, slope);
		points = CurveUtils.scale(points, scale);
		
		// Wrap the modified raw data
		@SuppressWarnings("unchecked")
		ListIterator<Vec> iv = points.listIterator();
		@SuppressWarnings("unchecked")
		Iterator<Vec> orig = ((CList<Vec>)cqCall.curve().get()).iterator();
		// Pairs the corrected points with the originals by position. This assumes the curve
		// helpers keep point order and count.
		while (iv.hasNext() && orig.hasNext()) {
			Vec old = orig.next();
			iv.set(nvec(iv.next(), old));
		}
		
		// Also scale and background correct fit curve
		List<Vec> fitCurve = cqCall.fitCurve().get();
		if (fitCurve != null) {
			// The fit curve gets the same raw-data regression, not the fit's own background, so
			// both curves stay aligned.
			fitCurve = subtractLinearRegression(fitCurve, offset, slope);
			fitCurve = CurveUtils.scale(fitCurve, scale);
		}
		if (fitCurve == null)
			return new CQCallDefault(cqCall.cq().get(),
					cqCall.cqError().get(),
					cqCall.positive().get(),
					cqCall.parameters().get(),
					points, 
					null,
					cqCall.indeterminate().get());
		return new CQCallDefault(cqCall.cq().get(),
				cqCall.cqError().get(),
				cqCall.positive().get(),
				cqCall.parameters().get(),
				points, 
				fitCurve,
				cqCall.indeterminate().get());
	}
	
	/**
	 * Normalise the given cqCalls using the legacy method.
	 * 
	 * Positive calls whose amplification exceeds MIN_AMP_FACTOR times the 
	 * 75th percentile amplification are normalised by their fit parameters.
	 * All other calls have the mean of their lead-in region subtracted and 
	 * are scaled by the mean amplification of the included calls.
	 * 
	 * @param cqCalls
	 * @param firstLeadInSample 
	 * @param lastLeadInSample 
	 * @return A List of normalised CQCalls
	 */
	public static List<CQCall> normaliseCallCurvesLegacy(
			List<CQCall> cqCalls, 
			int firstLeadInSample, 
			int lastLeadInSample) {
		// Collect the amplitudes of positive calls 
		List<Double> mAmps = new ArrayList<Double>();
		for (CQCall cqCall : cqCalls) {
			// If there is a CQ call and it's positive
			if (cqCall != null && cqCall.positive().get()) {
				double amplitude = cqCall.parameters().get().get(AMPLIFICATION);
				mAmps.add(amplitude);
			}
		}
		
		// Sort the (positive) amplitudes		
		Collections.sort(mAmps);
		
		// Take the 75th percentile
		double thirdQuartileAmplitude = 1;
		if (!mAmps.isEmpty()) {
			// Truncating index: 4 amplitudes give position 3, the largest; 1 amplitude gives 0.
			// The clamps only guard against rounding past the ends.
			int position = (int) (mAmps.size() * 0.75);
			
			if (position < 0) {
				position = 0;
			} else if (position >= mAmps.size()) {
				position = mAmps.size() - 1;
			}
			
			thirdQuartileAmplitude = mAmps.get(position);			
		}

		// Compute the mean amplitude over positive calls in the list,
		// including only those above MIN_AMP_FACTOR times the 75th percentile
		List<Boolean> includedCall = new ArrayList<Boolean>(cqCalls.size());
		double sum = 0;
		int count = 0;

		for (int i = 0; i < cqCalls.size(); ++i) {
			CQCall cqCall = cqCalls.get(i);
			boolean include = false;
			// If there is a CQ call and it's positive
			if (!mAmps.isEmpty() && (cqCall != null) && cqCall.positive().get()) {
				// Add the amplification to the mean
				double amplitude = cqCall.parameters().get().get(AMPLIFICATION);
				// When MIN_AMP_FACTOR is 0, every positive call with amplitude above 0 is
				// included. With 0.2 and a 75th percentile of 500, the amplitude must exceed 100.
				if (amplitude > thirdQuartileAmplitude * MIN_AMP_FACTOR) {

					include = true;
					sum += amplitude;
					count++;
				}
			}
			includedCall.add(include);
		}

		double mean = 1.0;
		if (count > 0) {
			mean = sum / count;
		}
		List<CQCall> newCQCalls = new ArrayList<CQCall>(cqCalls.size());
		
		// For each CQ call
		for (int i = 0; i < cqCalls.size(); i++) {
			CQCall cqCall = cqCalls.get(i);
			boolean include = includedCall.get(i);
			if (cqCall == null) {
				newCQCalls.add(null);
				continue;
			}
			// Positive calls that are excluded are normalised like negatives, by lead-in mean and
			// the shared mean amplitude.
			if (include) {
				// If cqCall is included, then normalise by fit parameters
				newCQCalls.add(normalizeLegacy(cqCall));
			} else {
				// Find the mean of the lead-in region and subtract it 
				// from the curve. Scale to the mean amplification
				newCQCalls.add(negativeNormalizeLegacy(cqCall, mean, firstLeadInSample, lastLeadInSample));
			}
		}
		return newCQCalls;
	}
	
	/**
	 * Always subtracts the fitted linear background and divides by the call's own amplification.
	 */
	private static CQCall normalizeLegacy(CQCall cqCall) {
		double mAmp = cqCall.parameters().get().get(AMPLIFICATION);
		double cAmp = cqCall.parameters().get().get(OFFSET);
		double m = cqCall.parameters().get().get(SLOPE);

		// Build a new curve
		CList<Vec> subtractedCurve = cqCall.curve().get();
		List<Vec> newCurve = new ArrayList<Vec>(subtractedCurve.size());

		for (Vec vec : subtractedCurve) {
			double nx = vec.x();
			newCurve.add(nvec(xy(nx, (vec.y() - (cAmp + m * nx)) / mAmp), vec));
		}
		
		// If there is a fit curve
		CList<Vec> subtractedFitCurve = cqCall.fitCurve().get();
		List<Vec> newFitCurve = new ArrayList<Vec>((subtractedFitCurve == null) ? 0 : subtractedFitCurve.size());
		if (subtractedFitCurve != null) {
			for (Vec vec : subtractedFitCurve) {
				double nx = vec.x();
				newFitCurve.add(xy(nx, (vec.y() - (cAmp + m * nx)) / mAmp));
			}
		}
		
		// Handle case where there was no fit curve
		if (subtractedFitCurve == null)
			return new CQCallDefault(cqCall.cq().get(),
					cqCall.cqError().get(),
					cqCall.positive().get(),
					cqCall.parameters().get(),
					newCurve, 
					null,
					cqCall.indeterminate().get());
		return new CQCallDefault(cqCall.cq().get(),
				cqCall.cqError().get(),
				cqCall.positive().get(),
				cqCall.parameters().get(),
				newCurve, 
				newFitCurve,
				cqCall.indeterminate().get());
	}

	/**
	 * Perform a negative normalisation by finding the mean of the curve over 
	 * the given range and subtracting it from the curve. Then scale the 
	 * curve by the given amplification
	 * 
	 * @param cqCall
	 * @param mAmp
	 * @param compRangeFirst 
	 * @param compRangeLast 
	 * @return Normalised CQCall with negative background corrected
	 */
	private static CQCall negativeNormalizeLegacy(CQCall cqCall, double mAmp, int compRangeFirst, int compRangeLast) {
		// Compute the offset over the given range
		List<Vec> cqCurve = cqCall.curve().get();

		// Set y offset to zero in case we can't find one
		double yOffsetc = 0;
		try {
			if (analyseByTime()) {
				// In time mode the lead-in bounds are matched against x values; otherwise they are
				// curve indices.
				yOffsetc = findMeanInValueInterval(cqCurve, 1, 0, new IntegerIntervalDefault(compRangeFirst, compRangeLast - compRangeFirst + 1));
			} else {
				yOffsetc = findMeanInIndexInterval(cqCurve, 1, new IntegerIntervalDefault(compRangeFirst, compRangeLast - compRangeFirst + 1));
			}
		} catch(IllegalArgumentException e) {
			// The mean wasn't found. Just use the default offset of zero.
			logger.warning("Could not find negative curve offset: " + e.getMessage());
		}
		

		// Subtract the offset from the points and scale
		Vec scale = xy(1, 1.0 / mAmp);
		List<Vec> subtractedCurve = CurveUtils.translate(cqCurve, xy(0, -yOffsetc));
		subtractedCurve = CurveUtils.scale(subtractedCurve, scale);
		
		// Wrap the modified raw data
		@SuppressWarnings("unchecked")
		ListIterator<Vec> iv = subtractedCurve.listIterator();
		@SuppressWarnings("unchecked")
		Iterator<Vec> orig = ((CList<Vec>)cqCall.curve().get()).iterator();
		while (iv.hasNext() && orig.hasNext()) {
			Vec old = orig.next();
			iv.set(nvec(iv.next(), old));
		}
		
		// Also scale and background correct fit curve
		List<Vec> fitCurve = cqCall.fitCurve().get();
		if (fitCurve != null) {
			fitCurve = CurveUtils.translate(fitCurve, xy(0, -yOffsetc));
			fitCurve = CurveUtils.scale(fitCurve, scale);
		}
		if (fitCurve == null)
			return new CQCallDefault(cqCall.cq().get(),
					cqCall.cqError().get(),
					cqCall.positive().get(),
					cqCall.parameters().get(),
					subtractedCurve, 
					null,
					cqCall.indeterminate().get());
		return new CQCallDefault(cqCall.cq().get(),
				cqCall.cqError().get(),
				cqCall.positive().get(),
				cqCall.parameters().get(),
				subtractedCurve, 
				fitCurve,
				cqCall.indeterminate().get());
	}
	
	/**
	 * Given a list of calls, replace the number of early cycles with the given value
	 * for all negative calls
	 * 
	 * @param cqCalls
	 * @param earlyCycles the number of early cycles to set
	 * @return A new list of CQ calls with reset early cycle counts for negative curves
	 */
	public static List<CQCall> setNegativeEarlyCycleCount(List<CQCall> cqCalls, int earlyCycles) {
		List<CQCall> newCQCalls = new ArrayList<CQCall>(cqCalls.size());
		for (CQCall cqCall : cqCalls) {
			if (cqCall == null) {
				newCQCalls.add(null);
				continue;
			}
			if (cqCall.positive().get()) {
				newCQCalls.add(cqCall);
				continue;
			} 
			// Copy the parameters with the new early cycle count
			Map<String, Double> newParams = new HashMap<String, Double>(cqCall.parameters().get());
			newParams.put(EARLY_CYCLE_COUNT, (double)earlyCycles);
			newCQCalls.add(cqCall.changeParameters(newParams));
		}
		return newCQCalls;
	}

}
