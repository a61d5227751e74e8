package com.norratro.modelamp;

import Jama.Matrix;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.LinearRegression;
import com.norratro.maths.curve.SavitskyGolayFilter;
import com.norratro.maths.function.NormalPeak;
import com.norratro.maths.function.Polynomial;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.GeneralUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Represents the fitting of the model amplification logistic to a data set
 * and the settings that affect how it is fitted.
 *   
 */
public class ModelAmpFitting implements Immutable
{
	private static final Logger logger = GeneralUtils.logger(ModelAmpFitting.class);
	
	private final int earlyCycleCount;
	public int getEarlyCycleCount()
	{
		return earlyCycleCount;
	}

	/** 
	 * Initial slope of the logistic used for the weight curves
	 */
	private final double initialSlope;
	
	/**
	 * Offset from the estimated inflection point to end fitting at
	 */
	private final double xOffset;
	
	/**
	 * Width of the normal peak used to smooth the derivative curve
	 */
	private final double peakWidth;
	
	/**
	 * Minimum number of cycles to fit over; the curve must have at least
	 * twice this many (and at least six) cycles after the early cycles
	 */
	private final int minCycleSpan;	
	
	/**
	 * Minimum weight to include a data point in the fitted curve.
	 */
	private final double minWeight;

	/**
	 * Whether to limit to cycles before latest inflection
	 */
	private final boolean limitToLatestInflection;
	
	/**
	 * Latest value of inflection point considered, used only if 
	 * {@link #limitToLatestInflection} is true.
	 */
	private final double latestInflection;

	/**
	 * Minimum value for the end of the fitting range, used only if
	 * {@link #clampInflection} is true.
	 */
	private final double minInflectionValue;	
	
	/**
	 * Whether to use the median of the initial part of the derivative curve
	 * as the start level
	 */
	private final boolean useMedian;	
	
	/**
	 * Range after the initial inflection estimate to look for median value 
	 */
	private final double medianWindow;
	
	/**
	 * Whether to enforce {@link #minInflectionValue} on the end of the fitting range
	 */
	private final boolean clampInflection;
	
	/**
	 * Whether to use simplified derivative
	 */
	private final boolean useSimpleFormula;

	/**
	 * Minimum span in cycles of the curve to use.
	 * If negative, does not apply.
	 * If past the end of the curve it is forced back.
	 */
	private final double minSpan;
	
	/**
	 * Whether to keep the fitted inflection point at or after the
	 * start plus {@link #inflectionOffset}
	 */
	private final boolean clampRate;
	
	/**
	 * Offset added to the start to give the minimum fitted inflection point
	 */
	private final double inflectionOffset;
	
	/**
	 * Whether to smooth the data before computing the quality of fit
	 */
	private final boolean smoothCurve;
	
	/**
	 * Bounds on the rate, as slope factors before taking the logarithm
	 */
	private final double minSlopeBound;
	private final double maxSlopeBound;
	
	/**
	 * Create
	 * @param earlyCycleCount - The number of cycles at the start to trim off raw data before fitting
	 * @param initialSlope - The initial slope to use in the weight logistics
	 * @param xOffset - Amount to add to estimated inflection point to get last value.
	 * @param peakWidth - The peak width for the normal function in estimating the derivative
	 * 
	 * @param latestInflection - If {@link #limitToLatestInflection} is used,
	 * 			the last inflection point value
	 */
	public ModelAmpFitting(int earlyCycleCount, double initialSlope,
		double xOffset, double peakWidth,
		int minCycleSpan,
		double minWeight,
		boolean limitToLatestInflection, double latestInflection,
		double minInflectionValue,
		boolean useMedian, double medianWindow,
		boolean clampInflection,
		boolean useSimpleFormula,
		double minSpan,
		boolean clampRate,
		double inflectionOffset,
		boolean smoothCurve,
		double minSlopeBound, double maxSlopeBound)
	{
		this.earlyCycleCount = earlyCycleCount;
		this.initialSlope = initialSlope;
		this.xOffset = xOffset;
		this.peakWidth = peakWidth;
		this.minCycleSpan = minCycleSpan;
		this.minWeight = minWeight;
		this.limitToLatestInflection = limitToLatestInflection;
		this.latestInflection = latestInflection;
		this.minInflectionValue = minInflectionValue;
		this.useMedian = useMedian;
		this.medianWindow = medianWindow;
		this.clampInflection = clampInflection;
		this.useSimpleFormula = useSimpleFormula;
		this.minSpan = minSpan;
		this.clampRate = clampRate;
		this.inflectionOffset = inflectionOffset;
		this.smoothCurve = smoothCurve;
		this.minSlopeBound = minSlopeBound;
		this.maxSlopeBound = maxSlopeBound;
	}
	
	/**
	 * @param curve - amplification curve, with fluorescence in y,
	 * 			and cycles in x
	 * @return result of fitting
	 */
	public final ModelAmpFittingResult fitCurve(List curve)
	{
		return fitCurve(curve, false);
	}
	
	/**
	 * @param curve - amplification curve, with fluorescence in y,
	 * 			and cycles in x
	 * @param trimmed - whether or not the amplification curve has been trimmed of points before
	 * 			the early cycle count
	 * @return result of fitting
	 */
	public final ModelAmpFittingResult fitCurve(List curve, boolean trimmed)
	{
		List curveAfterEarly;
		// Trim off early cycles if necessary
		if (trimmed)
		{
			curveAfterEarly = new ArrayList(curve.size());
			for (Iterator i = curve.iterator(); i.hasNext(); )
			{
				Vec next = (Vec) i.next();
				// Only cycles strictly after earlyCycleCount are kept, so a point at exactly that
				// cycle is dropped.
				if (next.x() > earlyCycleCount)
				{
					curveAfterEarly.add(next);
				}
			}
			
			// The minimum size is twice minCycleSpan but never below six; for example a span of 5
			// needs 10 points and a span of 2 still needs 6.
			int minimumCurveSize = Math.max(6, minCycleSpan << 1);
			if (curveAfterEarly.size() < minimumCurveSize)
			{
				throw new IllegalArgumentException(
						"Must have at least " + minimumCurveSize 
						+ " cycles in trimmed curve, but had only " 
						+ curveAfterEarly.size());
			}
		}
		else
		{
			int minimumCurveSize = Math.max(6, minCycleSpan << 1);
			// Untrimmed input is taken to start at the first cycle with one point per cycle, so
			// the first earlyCycleCount entries are removed by index rather than by x value.
			if (curve.size() < earlyCycleCount + minimumCurveSize)
			{
				throw new IllegalArgumentException(
						"Must have at least " + (earlyCycleCount + minimumCurveSize)
						+ " cycles in curve, but had only " + curve.size());
			}
			// This is a view onto the caller's list, not a copy, so the caller must not change the
			// curve structurally while fitting runs.
			curveAfterEarly = curve.subList(earlyCycleCount, curve.size());
		}
		
		// Estimate an initial inflection point
		NormalPeak smoothingFunction = new NormalPeak(peakWidth);
		List derivative = CurveUtils.differentiate(curveAfterEarly);
		List smoothedDerivative = CurveUtils.averageUsingFunction(derivative, 
			smoothingFunction);
		if(limitToLatestInflection)
		{
			List limitedDerivative = new ArrayList(smoothedDerivative.size());
			for (Iterator i = smoothedDerivative.iterator(); i.hasNext(); )
			{
				Vec next = (Vec) i.next();
				if (next.x() < latestInflection)
				{
					limitedDerivative.add(next);
				}
			}
			smoothedDerivative = limitedDerivative;
		}
		// This can only be empty after the latest-inflection filter has dropped every point, or
		// when the differentiated curve was already empty.
		if (smoothedDerivative.isEmpty())
		{
			throw new IllegalArgumentException("Too little data in amplification curve for given latest inflection value");
		}
		
		// Find bound index on smoothed curve, using derivative to get exact point
		// if there is a value on either side.
		int boundIndexSmoothed = CurveUtils.findBoundIndex(smoothedDerivative, true, 1);
		Vec boundPointSmoothed;
		// At either end there is no neighbour on both sides, so the raw point is used without
		// refinement.
		if (boundIndexSmoothed == 0 || boundIndexSmoothed == smoothedDerivative.size() - 1)
		{
			boundPointSmoothed = (Vec) smoothedDerivative.get(boundIndexSmoothed);
		}
		else
		{
			// Fit quadratic to three points
			Vec before = (Vec) smoothedDerivative.get(boundIndexSmoothed - 1);
			Vec at = (Vec) smoothedDerivative.get(boundIndexSmoothed);
			Vec after = (Vec) smoothedDerivative.get(boundIndexSmoothed + 1);
			Polynomial quad = Polynomial.quadraticFromThreePoints(before, at, after);
			
			// Find root of derivative (i.e. the tip)
			double a2 = quad.parameter(2);
			double a1 = quad.parameter(1);
			// The vertex of a0 + a1 x + a2 x^2 is at -a1 / (2 a2); if the three points are
			// collinear a2 is zero and this is infinite or NaN, and the clamp below only catches
			// infinities.
			double ratio = -a1 / (2.0 * a2);
			
			// Constrain
			double y = quad.applyPrimitive(ratio);
			if (ratio < before.x())
			{
				logger.warning("Constrained > before");
				ratio = before.x();
			}
			else if (ratio > after.x())
			{
				logger.warning("Constrained < after");
				ratio = after.x();
			}
			
			boundPointSmoothed = Vecs.xy(ratio, y);
		}
		
		// Use x value for initial inflection
		double initialInflection = boundPointSmoothed.x();
		double referenceInflection = initialInflection;
		
		// Find approximate start level
		double yStart;
		if (useMedian)
		{
        	List values = new LinkedList();
        	// TODO using smoothed gradient might be risky
        	for (Iterator i = smoothedDerivative.iterator(); i.hasNext(); )
        	{
        		Vec next = (Vec) i.next();
        		// Written as a negated less-than so that a NaN x also stops the scan; the walk
        		// relies on the derivative being in ascending x order.
        		if (!(next.x() < referenceInflection + medianWindow))
        		{
        			break;
        		}
        		values.add(Double.valueOf(next.y()));
        	}
        	// If no point falls before the window end, the first smoothed slope is used as the
        	// only value.
        	if (values.isEmpty())
        	{
        		values.add(Double.valueOf(((Vec) smoothedDerivative.get(0)).y()));
        	}
        	Collections.sort(values);
        	// With an even count the median is the mean of the two middle values, e.g. 1, 2, 4, 7
        	// gives 3.
        	if (values.size() % 2 == 0) 
        	{
        		yStart = (((Double) values.get(values.size() / 2 - 1)).doubleValue() +
        				((Double) values.get(values.size() / 2)).doubleValue()) / 2.0;
        	}
        	else 
        	{
        		yStart = ((Double) values.get(values.size() / 2)).doubleValue();
        	}

		}
		else
		{
			// TODO using smoothed gradient might be risky
			yStart = ((Vec) smoothedDerivative.get(0)).y();
		}
		
		// Initial offset
		Vec firstPoint = (Vec) curveAfterEarly.get(0);
		// The baseline line through the first kept point with slope yStart; e.g. a point (5, 10)
		// with slope 0.2 gives an offset of 9.
		double initialOffset = firstPoint.y() - firstPoint.x() * yStart;
		
		// Baseline level at the reference inflection
		double yEnd = initialOffset + referenceInflection * yStart;
		
		// The logistic is at half its amplitude at the inflection point,
		// so the amplitude is twice the excess over the baseline there
		Vec refPoint = CurveUtils.interpolate(curve, 0, referenceInflection);
        
		double referenceFluorescence = refPoint.y();
		double rightSideOfRatioEquation = referenceFluorescence - yEnd;
		// For example a fluorescence of 30 over a baseline of 20 gives an initial amplitude of 20.
		double initialAmplitude = rightSideOfRatioEquation * 2.0;
		
		// Initial rate
		double initialRate = Math.log(1.8);
		
		double[] initialParams = new double[] {
				initialAmplitude, 
				initialInflection, 
				initialRate,
				yStart,
				initialOffset};
		
		// Obtain the initial ends
		double initialStart = earlyCycleCount;
		
		// End of the fitting range is the inflection estimate plus the offset
		double initialEnd = initialParams[1] + xOffset;

		// Apply minimum span setting
		if (minSpan >= 0.0)
		{
		    // When the range is too short it is lengthened from the start; if that passes the last
		    // cycle the range is shifted back so it still spans minSpan, and the start may then
		    // fall below earlyCycleCount.
		    if (initialEnd - initialStart < minSpan)
		    {
		    	initialEnd = initialStart + minSpan;
		    	if (!curve.isEmpty())
		    	{
		    		double maxCycle = ((Vec) curve.get(curve.size() - 1)).x();
					if (initialEnd > maxCycle)
					{
						initialEnd = maxCycle;
						initialStart = initialEnd - minSpan;
					}
		    	}
		    }
		}
		
		// Do the fit
		ModelAmpFittingResult result = fitModel(curve, initialStart, initialEnd, 
				initialParams, useSimpleFormula);
		return result;
	}
	
	/**
	 * Fit the logistic model, with a linear drift term, to the given data.
	 * @param curve - the curve to fit to
	 * @param start - the start cycle of the fitting range,
	 * 			usually the early cycle count
	 * @param end - the end cycle of the fitting range
	 * @param initialParams - guess at initial parameters
	 * @param useSimplifiedDerivativeFormula
	 *            If true we use:
	 *            <br>
	 *            <big> &part; y / &part; t<sub>0</sub> =
	 *            -(yb<sup>2</sup>)/ (2+e<sup>-b(t-t<sub>0</sub>)
	 *            </sup>+e<sup>b(t-t<sub>0</sub>)</sup>) </big>
	 *            <br>
	 */
	private final ModelAmpFittingResult fitModel(
			List curve, double start, double end, 
			double[] initialParams, boolean useSimplifiedDerivativeFormula)
	{
		// The slope bounds are turned into logarithms here, so both must be positive or the rate
		// bounds become NaN or negative infinity.
		LogisticModel logistic = new LogisticModel(useSimplifiedDerivativeFormula, clampRate, 
			start + inflectionOffset, Math.log(minSlopeBound), Math.log(maxSlopeBound));
		
		// Weight curves: a rising logistic at the start and a falling one at the end
		// select the range of data used in the fit.
		double[] startWeightCurve = new double[] {1, start, initialSlope, 0, 0};
		
		if (clampInflection)
		{
			if (end < minInflectionValue) 
			{
				end = minInflectionValue;
		    }
		}
		// The negated slope makes this weight fall from 1 to 0 around the end, and the product of
		// both weights forms a window over the fitting range.
		double[] endWeightCurve = new double[] {1, end, -initialSlope, 0, 0};
		
        List weightSourceData = new LinkedList();
		double[] weight = new double[curve.size()];
		int i = 0;
		for(Iterator t = curve.iterator(); t.hasNext(); i++)
		{
			Vec next = (Vec) t.next();
			double x = next.x();
			weight[i] = logistic.predict(x, startWeightCurve) *
				logistic.predict(x, endWeightCurve);
			// Points at or below minWeight are dropped from the fit but still have an entry in the
			// returned weight array, which is indexed like the full curve.
			if (weight[i] > minWeight)
			{
				weightSourceData.add(Vecs.vec(new double[] {x, next.y(), weight[i]}));
			}
		}
		
        // Don't limit
		boolean[] variedParams = new boolean[initialParams.length];
		double[] fittedModelParamsArray = new double[initialParams.length];
		for (i = 0; i < initialParams.length; i++)
		{
			variedParams[i] = true;
			fittedModelParamsArray[i] = initialParams[i];
		}
        
        // Weed out extraneous low-weighted data
        double[] xWeightedValues = new double[weightSourceData.size()];
        double[] yWeightedValues = new double[weightSourceData.size()];
        double[] weightedSquareSqrt = new double[weightSourceData.size()];
        for (i = 0; i < weightSourceData.size(); i++)
        {
        	Vec vec = (Vec) weightSourceData.get(i);
        	xWeightedValues[i] = vec.x();
        	yWeightedValues[i] = vec.y();
        	weightedSquareSqrt[i] = vec.z();
        }
        
        // Curve fitting method, allows non-linear fitting of logistic and fitting of 
        // the logistic after correcting for the drift. 
		levenbergMarquardt(xWeightedValues, fittedModelParamsArray, 
				yWeightedValues, weightedSquareSqrt, variedParams, 
				logistic, 0.001, 0.01, 1000);
		
		// This copy starts out the same as the weighted data, so when smoothing is off or there
		// are eight points or fewer the quality measure uses the unsmoothed values.
		List smoothedData = new ArrayList(weightSourceData);
		if (smoothCurve)
		{
		    // Smooth the data slightly to compute the R^2 value 
		    if (smoothedData.size() > 8)
		    {
			    List smoothed = smoother.filterCurveAllPoints(weightSourceData);
			    
			    // Put into place
			    for (int j = 0; j < weightSourceData.size(); j++)
			    {
			    	Vec oldVec = (Vec) weightSourceData.get(j);
			    	Vec newVec = (Vec) smoothed.get(j);
			    	// Only y is replaced; x and the weight are kept from the original point.
			    	smoothedData.set(j, Vecs.xyz(oldVec.x(), newVec.y(), oldVec.z()));
			    }
		    }
		}
		
		// Find SSE (just for weighted values)
		List curveWithDrift = new LinkedList();
		double sumOfSquares = 0.0;
		for (Iterator j = smoothedData.iterator();
		     j.hasNext(); )
		{
		    Vec prediction = (Vec) j.next();
		    double pctIncrement = prediction.x();
		    double pctFlo = prediction.y();
		    double weightedSqrt = prediction.z();
		    double predictedFlo = logistic.predict(pctIncrement, fittedModelParamsArray);
		    pctFlo -= predictedFlo;
		    pctFlo *= weightedSqrt;
		    sumOfSquares += pctFlo * pctFlo;
		    
	        // Add to curve
	        if (weightedSqrt > 0.5)
	        {
	        	curveWithDrift.add(Vecs.xy(pctIncrement, predictedFlo));
	        }
		}

		double amplification = fittedModelParamsArray[0];
		double inflection = fittedModelParamsArray[1];
		double efficiencyFactor = fittedModelParamsArray[2];  
		double slope = fittedModelParamsArray[3]; 
		double offset = fittedModelParamsArray[4]; 

		// Obtain the quality of fit measure from a weighted linear regression
		LinearRegression rSquared = LinearRegression.onWeighted(smoothedData);
        
        // The end point amplification ratio, the amplitude relative to
	    // the drift level at the inflection point
		double ratio = amplification / 2.0 / Math.abs(offset + slope * inflection);

		// TODO make the calculation of quality defensible, adjust the gradient
		// so it is not counted in weight, but count it in sum of squared residuals
		double sseWithoutDrift = rSquared.sse();
		// If every point fits exactly the sum of squares is zero and this becomes infinite or NaN.
		double quality = Math.sqrt(sseWithoutDrift) / Math.sqrt(sumOfSquares);
		
		// ct value (note independent from curve and tilt)
		double ctValue = inflection - 1.317 * (1.0 / efficiencyFactor) - 2.0;
		
		return new ModelAmpFittingResult(
				amplification, 
				inflection, 
				efficiencyFactor, 
				slope, 
				offset, 
			    weight, 
		    	sumOfSquares, 
		        rSquared, 
		        curveWithDrift, 
			    ratio, 
		        quality, 
			    ctValue,
			    initialParams[1],
			    start,
			    end,
			    initialParams);
	}

	/**
	 * Shared and static, so every fitting uses the same filter settings.
	 */
	private final static SavitskyGolayFilter smoother = new SavitskyGolayFilter(4, 2, 1.0);

	
	/**
	 * Compute the sum of the squared residuals
	 * @param x - x values
	 * @param yEstimate - current estimate of the model parameters
	 * @param originalY - y values
	 * @param s - weight of each value

	 * @return the sum of squared residuals
	 */
	private final static double sumSquaredResiduals(
			double[] x,
			double[] yEstimate,
			double[] originalY, 
			double[] s, LogisticModel logistic)
	{
		int numberOfValues = originalY.length;
		double sumOfResiduals = 0;
		for (int i = 0; i < numberOfValues; i++)
		{
			// Each residual is multiplied by s before squaring, so s acts as the square root of
			// the weight.
			double diff = 
				originalY[i] - logistic.predict(x[i], yEstimate);
			double product = diff * s[i]; 
			sumOfResiduals += product * product;
		}
		return sumOfResiduals;
	}

	/**
	 * Curve fitting method that allows non linear fitting of curves to the logistic 
	 * model.
	 * 
	 * @param x
	 *            - the array of the independent variables
	 * @param y
	 *            - the array of the fitted parameters
	 * @param originalY
	 *            - the observed y values
	 * @param s
	 *            - square sqrt of weight, allows weighting of certain points
	 * @param varyParam
	 *            - parameters allowed to vary
	 * @param logistic
	 *            - The class of the logistic needed to calculate the original Y
	 * @param epsilon1
	 *            - initial damping factor lambda
	 * @param epsilon2
	 *            - tolerance on the change in the sum of squares for convergence
	 * @param maxCount
	 *            - maximum of iterations
	 * @return final damping factor lambda
	 */
	private final static double levenbergMarquardt(double[] x,
			double[] y,	double[] originalY, double[] s, boolean[] varyParam,
			LogisticModel logistic, double epsilon1, double epsilon2, int maxCount)
	{
		
		// The number of points comes from originalY, and both x and s must have that length.
		int lengthOfX = originalY.length;
		int numberOfY = y.length;
		
		if(s.length != lengthOfX)
		{
			throw new IllegalArgumentException(
			"Must have s same length as y");
		}
		
		if(x.length != lengthOfX)
		{
			throw new IllegalArgumentException(
			"Must have x same length as y");
		}
		
		
		double sumOfSquaredResiduals = sumSquaredResiduals(x, y, originalY, s, logistic);
		
		boolean stop = false;
		
		Matrix alpha = new Matrix(numberOfY, numberOfY);
		Matrix mat_g = new Matrix(numberOfY, 1);
		
		double[][] jacobian = 
			new double[lengthOfX][numberOfY];
		
		// Squared weights
		double[] nu = new double[s.length];
		// The normal equations use s squared, matching the squared weighted residuals in
		// sumSquaredResiduals.
		for(int i = 0; i < lengthOfX; i++)
		{
			nu[i] = s[i] * s[i];
		}
		
		double lambda = epsilon1;
		int iterationCount = 0;
		int convergenceCount = 0;
		do
		{
			iterationCount++;
			
			// Construct Jacobian of partial derivatives
			for(int p = 0; p < numberOfY; p++) 
			{
				 for(int i=0; i < lengthOfX; i++)		
				 {
					 jacobian[i][p] = logistic.partialDerivative(x[i], y, p);
				 }
			}
			
			// Construct alpha 
			for(int p = 0; p < numberOfY; p++) 
			{
				for(int j=0;j<numberOfY; j++)
				{
					double sum = 0;
					for(int i=0; i< lengthOfX; i++)
					{
						sum += nu[i] * jacobian[i][p] * jacobian[i][j];
					}
					alpha.set(p, j, sum);
				}
			}
			
			// Add damping to the diagonal
			for(int p = 0; p < numberOfY; p++)
			{
				// A large lambda makes the step short and close to gradient descent; a small
				// lambda makes it close to a Gauss-Newton step.
				alpha.set(p, p, alpha.get(p, p) + lambda);
			}
			
			// Calculate gradient of the weighted sum of squares
			for(int p = 0; p < numberOfY; p++) 
			{
				double sum = 0;
				for(int i=0; i< lengthOfX; i++)
				{
					sum += nu[i] * ( originalY[i] - logistic.predict(x[i], y) )
						* jacobian[i][p];
				}
				mat_g.set(p, 0, sum); 
			}
			
			// The LU solve throws if alpha is singular, which a positive lambda usually prevents.
			Matrix l = alpha.lu().solve(mat_g);
			
			double[] yPrime = new double[numberOfY];
			for(int p = 0; p < numberOfY; p++)
			{
				yPrime[p] = y[p] + l.get(p, 0);
			}
		    
			// Variable constraints
			logistic.constrain(yPrime);
		    
			double nextSumOfSquares = sumSquaredResiduals(x, yPrime, originalY, s, logistic);
			// Convergence needs four steps in a row whose change in cost is within epsilon2,
			// whether or not those steps were accepted.
			if(Math.abs(nextSumOfSquares - sumOfSquaredResiduals) > epsilon2)
			{
				convergenceCount = 0;
			}
			else if(++convergenceCount == 4)
			{
				stop = true;
			}
			
			if(iterationCount >= maxCount)
			{
				stop = true;
			}
			
			// A step that raises the cost or gives NaN is rejected and lambda is raised tenfold;
			// an accepted step lowers lambda tenfold.
			if(nextSumOfSquares > sumOfSquaredResiduals || Double.isNaN(nextSumOfSquares)) 
			{
				lambda *= 10;
			}
			else
			{
				lambda *= .1;
				// accept yPrime, update values in Y and repeat
				sumOfSquaredResiduals = nextSumOfSquares;
				for(int p = 0; p < numberOfY; p++)
				{
					// Parameters that may not vary keep their old value even when the step is
					// accepted.
					if(varyParam[p])
					{
						y[p] = yPrime[p];
					}
				}
			}
		} while(!stop);
		return lambda;
	}
}
