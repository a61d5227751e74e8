/*
 * Smooths a reading by averaging with a normal-peak weight, then rescales y so the initial
 * interval's level maps to 1 and the final interval's level maps to 0. It finds the first x where
 * the scaled curve falls below a threshold, optionally shifts the curve so that x lands on a
 * midpoint, and optionally subtracts a baseline. It clips the result to a view range and derives
 * optional minimum parameters and an intensity call flag. Normalization problems go to the target
 * as warnings instead of stopping the run, and each stage's curve is returned in the result.
 */
package com.norratro.pcr.analysis.hrm.impl;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.LinearRegression;
import com.norratro.maths.function.DoubleFunction;
import com.norratro.maths.function.NormalPeak;
import com.norratro.maths.interval.IntervalDefault;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.hrm.HRMCall;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.util.Target;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class HRMAlgo {

    /**
     * The averaging radius is three standard deviations, so an sd of 0.1 gives a radius of 0.3.
     */
    private static final double SD_TO_RADIUS_FACTOR = 3;

    /**
     * Every call made while the parameters setting is off returns this one shared empty map.
     */
    private static final Map<String, Double> EMPTY_PARAMETERS = new HashMap<String, Double>(0);

    /**
     * With zero padding the view interval runs exactly from the initial interval's minimum to the
     * final interval's maximum.
     */
    private static final double VIEW_INTERVAL_PADDING = 0.0;

    public static HRMCall call(List<Vec> reading, IntervalThreshold initIntervalThresh,
                               IntervalThreshold finIntervalThresh,
                               double thresh, double sd, double midPoint,
                               DoubleFunction baseline, boolean translate,
                               boolean linearNormalization,
                               Target<Problem> target,
                               double intensityCall, boolean specificAbove) throws HRMAlgoException {
        // A null reading returns a default call before any interval threshold is read.
        if (reading == null) {
            return new HRMCallDefault();
        }

        List<Vec> averaged = CurveUtils.averageUsingFunction(reading, new NormalPeak(sd), sd * SD_TO_RADIUS_FACTOR);

        // Both interval subcurves are cut from the smoothed curve, not from the raw reading.
        List<Vec> initialIntervalSubcurve = CurveUtils.intervalOfCurve(averaged, 0, new IntervalDefault(
                initIntervalThresh.minVal().get(), initIntervalThresh.maxVal().get()));
        List<Vec> finalIntervalSubcurve = CurveUtils.intervalOfCurve(averaged, 0, new IntervalDefault(
                finIntervalThresh.minVal().get(), finIntervalThresh.maxVal().get()));


        List<Vec> normalized = averaged;


        // When either interval has no points, the curve stays unscaled and the threshold search
        // then compares raw levels.
        if (initialIntervalSubcurve.isEmpty() || finalIntervalSubcurve.isEmpty()) {
            target.put(new ProblemDefault("Normalization intervals must contain points",
                    "HRM", Problem.ProblemSeverity.WARNING));
        } else if (linearNormalization) { // linearly normalize using regressions over the initial and final intervals

            // Each point is scaled between the two regression lines evaluated at its own x; with
            // lines at 10 and 2 and a y of 6, the result is (6-2)/(10-2) = 0.5.
            LinearRegression finalPeakLinearRegression = CurveUtils.linearRegressionOf(finalIntervalSubcurve);
            LinearRegression initialPeakLinearRegression = CurveUtils.linearRegressionOf(initialIntervalSubcurve);

            normalized = new ArrayList<Vec>(averaged.size());
            for (Vec reversed : averaged) {
                double x = reversed.x();
                double y = reversed.y();
                double initialPeakLevel = initialPeakLinearRegression.applyPrimitive(x);
                double finalPeakLevel = finalPeakLinearRegression.applyPrimitive(x);
                double normalY = (y - finalPeakLevel) / (initialPeakLevel - finalPeakLevel);
                normalized.add(Vecs.xy(x, normalY));
            }
        } else { // normalize y values according to final and initial peak levels
            // This branch uses one constant level per interval instead of per-x lines.
            double initialPeakLevel = CurveUtils.findMeanInIndexInterval(initialIntervalSubcurve, 1);
            double finalPeakLevel = CurveUtils.findMeanInIndexInterval(finalIntervalSubcurve, 1);

            // The initial level must be strictly above the final one; otherwise the curve is left
            // unscaled, which also avoids dividing by zero when the levels are equal.
            if (finalPeakLevel >= initialPeakLevel) {
                target.put(new ProblemDefault("Initial normalization level lower than final level.",
                        "HRM", Problem.ProblemSeverity.WARNING));
            } else {
                normalized = new ArrayList<Vec>(averaged.size());
                for (Vec reversed : averaged) {
                    double normalY = (reversed.y() - finalPeakLevel) / (initialPeakLevel - finalPeakLevel);
                    normalized.add(Vecs.xy(reversed.x(), normalY));
                }
            }
        }

        double threshold = thresh;

        // The value stays -1 when no point falls below the threshold.
        double meltPoint = -1;
        for (int i = 0; i < normalized.size(); ++i) {
            Vec point = normalized.get(i);
            double y = point.y();
            double x = point.x();
            // The comparison is strict, so a point exactly at the threshold does not end the
            // search.
            if (y < threshold) {

                // interpolate


                meltPoint = x;

                // The result is interpolated only when the previous point lies strictly above the
                // threshold; for prev (70, 0.6), current (71, 0.4) and threshold 0.5, yFrac is 0.5
                // and the melt point is 70.5.
                if (i > 0) {
                    Vec prev = normalized.get(i - 1);
                    double prevX = prev.x();
                    double prevY = prev.y();

                    if (prevY > threshold) {
                        double yFrac = (threshold - prevY) / (y - prevY);
                        meltPoint = prevX + yFrac * (x - prevX);
                    }
                }

                break;
            }
        }

        List<Vec> horizontallyTranslated = normalized;

        // The shift is midPoint minus meltPoint, so a melt point of 70.5 with a midpoint of 75
        // moves every x by +4.5.
        if (translate) { // shift points according to relation with midpoint
            horizontallyTranslated = CurveUtils.translate(horizontallyTranslated, Vecs.xy(midPoint - meltPoint, 0));
        }

        List<Vec> baseSubtracted = horizontallyTranslated;

        // The baseline is evaluated at the shifted x values.
        if (baseline != null) {
            baseSubtracted = new ArrayList<Vec>(horizontallyTranslated.size());
            for (Vec reversed : horizontallyTranslated) {
                double x = reversed.x();
                double y = reversed.y();
                baseSubtracted.add(Vecs.xy(x, y - baseline.applyPrimitive(x)));
            }
        }

        // Clipping applies to post-shift x and is skipped unless the minimum is below the maximum.
        double minVal = initIntervalThresh.minVal().get();
        double maxVal = finIntervalThresh.maxVal().get();

        if (minVal < maxVal) {
            double diff = maxVal - minVal;
            IntervalDefault viewInterval = new IntervalDefault(minVal - diff * VIEW_INTERVAL_PADDING,
                    maxVal + diff * VIEW_INTERVAL_PADDING);


            baseSubtracted = CurveUtils.intervalOfCurve(baseSubtracted, 0, viewInterval);
            horizontallyTranslated = CurveUtils.intervalOfCurve(horizontallyTranslated, 0, viewInterval);
        }

        Map<String, Double> parameters = EMPTY_PARAMETERS;
        if (PCR.settings().displayManualHRMDifferenceMinimum()) {
            parameters = new HashMap<String, Double>(0);
            // Because the comparison is strict, the first point holding the lowest y supplies the
            // recorded temperature.
            if (baseSubtracted != null && baseSubtracted.size() > 0) {
                double min = baseSubtracted.get(0).y();
                double tempMin = baseSubtracted.get(0).x();
                for (Vec baseValue: baseSubtracted){
                    if (baseValue.y() < min){
                        min = baseValue.y();
                        tempMin = baseValue.x();
                    }
                }

                parameters.put("DIFFERENCE_MINIMUM_INTENSITY", min);
                parameters.put("DIFFERENCE_TEMPERATURE_AT_MINIMUM_INTENSITY", tempMin);
            }
        }

        boolean callMade = false;
        // With specificAbove set, any point below intensityCall makes the call; otherwise any
        // point above it does.
        if (PCR.settings().enableManualHRMIntensityCalling() && baseSubtracted != null && baseSubtracted.size() > 0) {
            for (Vec baseValue: baseSubtracted){
                if (specificAbove && baseValue.y() < intensityCall){
                    callMade = true;
                } else if (!specificAbove && baseValue.y() > intensityCall){
                    callMade = true;
                }
            }
        }


        // The averaged and normalized curves are returned unclipped, while the last two are
        // clipped to the view.
        return new HRMCallDefault(parameters, averaged, normalized, horizontallyTranslated, baseSubtracted, meltPoint, callMade);
    }
}
