/*
 * Models a peak with two sides that meet at center. Left of center the value is leftBaseline +
 * leftAmplitude·exp(−(|x − center|/leftWidth)^shape/shape), and from center rightward the right
 * parameters are used the same way. approximate fits each side separately from data and merges the
 * two best halves into one estimator. The evaluate and error methods apply the model to points,
 * while WienerFilter and evaluateFilterAt turn it into a gain of signal over signal plus baseline,
 * taken at |x|.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import com.norratro.maths.FFTSmoothing.FFTFilterFunction;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class GaussConstantEstimator implements FFTFilterFunction

{
	private double rightBaseline;
	
	private double leftBaseline;
	
	private double rightAmplitude;
	
	private double leftAmplitude;
	
	private double rightWidth;
	
	private double leftWidth;

	private double center;

	/**
	 * Exponent of the fall-off: 2 gives exp(−d²/2w²), 1 gives exp(−d/w); approximate only ever
	 * sets 1 or 2.
	 */
	private int shape = 2;
	
	public List WienerFilter(List dat)
	{
		List returnVals = new ArrayList(dat.size());
		for(int i = 0; i < dat.size(); i++)
		{
			// Taking |x| makes x and −x get the same gain.
			double x = Math.abs(((Vec)(dat.get(i))).x());
			double noise;
			double signal;
			// Center itself uses the right side; e.g. a right amplitude term of 3 against a right
			// baseline of 1 gives a gain of 3/(3+1) = 0.75.
			if(x < center)
			{
				noise = leftBaseline;
				signal = leftAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/leftWidth,shape)/shape);
			}
			else
			{
				noise = rightBaseline;
				signal = rightAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/rightWidth,shape)/shape);
			} 
			// gain: signal over signal plus baseline noise
			returnVals.add(Vecs.xy(x,signal/(signal + noise)));
		}
		return returnVals;
	}
	
	public List evaluateAtAbsolute(List dat)
	{
		List returnVals = new ArrayList(dat.size());
		for(int i = 0; i < dat.size(); i++)
		{
			// The output x is |x| as well, whereas evaluateAt keeps the sign.
			double x = Math.abs(((Vec)(dat.get(i))).x());
			if(x < center)
			{
				returnVals.add(Vecs.xy(x,leftBaseline + leftAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/leftWidth,shape)/shape)));
			}
			else
			{
				returnVals.add(Vecs.xy(x,rightBaseline + rightAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/rightWidth,shape)/shape)));
			}
		}
		return returnVals;
	}
	
	public List evaluateAt(List dat)
	{
		List returnVals = new ArrayList(dat.size());
		for(int i = 0; i < dat.size(); i++)
		{
			double x = ((Vec)(dat.get(i))).x();
			if(x < center)
			{
				returnVals.add(Vecs.xy(x,leftBaseline + leftAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/leftWidth,shape)/shape)));
			}
			else
			{
				returnVals.add(Vecs.xy(x,rightBaseline + rightAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/rightWidth,shape)/shape)));
			}
		}
		return returnVals;
	}
	
	/**
	 * Sum over both sides of the squared difference between the model and each point's y.
	 */
	public double totalSquareError(List dat)
	{
		double error = 0.0;
		for(int i = 0; i < dat.size(); i++)
		{
			double x = ((Vec)(dat.get(i))).x();
			if(x < center)
			{
				error+= Math.pow(leftBaseline + leftAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/leftWidth,shape)/shape) -
						((Vec)(dat.get(i))).y(),2.0);
			}
			else
			{
				error+= Math.pow(rightBaseline + rightAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/rightWidth,shape)/shape) -
						((Vec)(dat.get(i))).y(),2.0);
			}
		}
		return error;
	}
	
	/**
	 * Counts only points left of center when leftSide is true, and only points at or right of
	 * center otherwise, so one side's fit can be scored before the other side's parameters are
	 * set.
	 */
	public double totalSquareError(List dat,boolean leftSide)
	{
		double error = 0.0;
		for(int i = 0; i < dat.size(); i++)
		{
			double x = ((Vec)(dat.get(i))).x();
			if(x < center)
			{
				if(leftSide)
				{
					error+= Math.pow(leftBaseline + leftAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/leftWidth,shape)/shape) -
							((Vec)(dat.get(i))).y(),2.0);
				}
			}
			else
			{
				if(!leftSide)
				{
					error+= Math.pow(rightBaseline + rightAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/rightWidth,shape)/shape) -
							((Vec)(dat.get(i))).y(),2.0);
				}
			}
		}
		return error;
	}
	
	public static GaussConstantEstimator approximate(List dat,int shape)
	{
		// maxY starts at 0, so at least one point needs y above 0 or max stays null; ties keep the
		// first such point.
		double maxY = 0.0;
		Vec max = null;
		for(int i = 0; i < dat.size(); i++)
		{
			Vec v = (Vec)(dat.get(i));
			if (v.y() > maxY)
			{
				maxY = v.y();
				max = v;
			}
		}
		
		// Ten candidate heights per side, 0.1 to 1.0 times the peak y; the candidate with the
		// smallest one-sided error is kept.
		int elems = 10;
		GaussConstantEstimator optLeft = null;
		GaussConstantEstimator optRight = null;
		for(int leftRight = 0; leftRight < 2; leftRight++)
		{
			double[] deltaM = new double[elems];
			double[] errors = new double[elems];
			GaussConstantEstimator[] fits = new GaussConstantEstimator[elems];
			double minError = Double.POSITIVE_INFINITY;
			int optimum = -1;
		
		for(int i = 0; i < elems; i++)
		{
			deltaM[i] = (i + 1.0)/(1.0*elems);
			fits[i] = new GaussConstantEstimator();
			
			// Maps any shape above 1 to 2 and anything else to 1.
			if (shape > 1) shape = 2;
			if (shape < 2) shape = 1;
			fits[i].shape = shape;
			// theta is the integral of the unit fall-off from 0 to infinity: 1 for exp(−t), √(π/2)
			// for exp(−t²/2).
			double theta = (shape == 1 ? 1.0 : Math.sqrt((Math.PI/2.0)));
			
			// first and last x of the data, and the step between points
			double Mb = ((Vec)(dat.get(0))).x();
			double M = ((Vec)(dat.get(dat.size() - 1))).x();
			// Mean spacing, used as the width of every point in the sums below; e.g. 36 points
			// from 60 to 95 give 35/35 = 1.
			double stepx = (M - Mb)/(dat.size()-1);
			double height = max.y()*deltaM[i];
			int maxIndex = dat.indexOf(max);
			fits[i].center = max.x();
			
			// the distance in the x direction between the maximum and the end of this side
			double p;
			double area = 0.0;
			double moment = 0.0;
			if(leftRight == 0)
			{
				p = max.x() - Mb;
				// Both sides include the peak point; moment weights each y by its distance from
				// the peak.
				for(int j = 0; j <= maxIndex; j++)
				{
					Vec v0 = (Vec)(dat.get(j));
					area+= v0.y()*stepx;
					moment+= v0.y()*Math.abs(v0.x() - max.x())*stepx;
				}
			}
			else
			{
				p = M - max.x();
				for(int j = maxIndex; j < dat.size(); j++)
				{
					Vec v0 = (Vec)(dat.get(j));
					area+= v0.y()*stepx;
					moment+= v0.y()*Math.abs(v0.x() - max.x())*stepx;
				}
			}
			
			// solve a quadratic for the width, then derive amplitude and baseline from it
			double areaTerm = p*area - moment*2.0;
			double momentTerm = moment - p*p*height/2.0;
			double quadA = -2.0/areaTerm - 1.0/momentTerm;
			double quadB = p*theta/areaTerm;
			double discriminant = quadB*quadB - quadA*4.0*(p*p/2.0/momentTerm);
			double root1 = (-quadB + Math.sqrt(discriminant))/(quadA*2.0);
			double root2 = (-quadB - Math.sqrt(discriminant))/(quadA*2.0);
			// The positive root is preferred; if root1 is not positive, root2 is taken whatever
			// its sign.
			double s = root1 > 0.0 ? root1 : root2;
			double amplitude = momentTerm/(s*s - p*p/2.0);
			// Baseline follows from area ≈ b·p + amplitude·theta·s: a flat baseline over the side
			// length p plus the fall-off integrated to infinity.
			double b = (area - theta*s*amplitude)/p;
					
			if(leftRight == 0)
			{
				fits[i].leftBaseline = b;
				fits[i].leftAmplitude = amplitude;
				fits[i].leftWidth = s;
			}
			else
			{
				fits[i].rightBaseline = b;
				fits[i].rightAmplitude = amplitude;
				fits[i].rightWidth = s;
			}
			
			// Only this side's parameters are set on the candidate, so the error is scored on the
			// same side.
			errors[i] = fits[i].totalSquareError(dat,(leftRight==0));
			if (errors[i] <  minError)
			{
				minError = errors[i];
				optimum = i;
			}
		}
			if(leftRight == 0)
			{
				optLeft = fits[optimum];
			}
			else
			{
				optRight = fits[optimum];
			}
		}	
		GaussConstantEstimator right = optRight;
		GaussConstantEstimator left = optLeft;
		GaussConstantEstimator rVal = new GaussConstantEstimator();
		if((left.center != right.center)||(left.shape != right.shape))
		{
			System.out.println("Unexpected case in GaussConstantEstimator.combine");
		} 
		// Each candidate took center = max.x() and the same normalised shape, so both halves
		// agree; left parameters come from the best left fit and right parameters from the best
		// right fit.
		rVal.center = left.center;
		rVal.shape = left.shape;
		rVal.rightBaseline = right.rightBaseline;
		rVal.leftBaseline = left.leftBaseline;
		rVal.rightAmplitude = right.rightAmplitude;
		rVal.leftAmplitude = left.leftAmplitude;
		rVal.rightWidth = right.rightWidth;
		rVal.leftWidth = left.leftWidth;
		return rVal;
	}

	/**
	 * Single-point form of WienerFilter's gain.
	 */
	public double evaluateFilterAt(double x2) 
	{
		double x = Math.abs(x2);
		double noise;
		double signal;
		if(x < center)
		{
			noise = leftBaseline;
			signal = leftAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/leftWidth,shape)/shape);
		}
		else
		{
			noise = rightBaseline;
			signal = rightAmplitude*Math.exp(-Math.pow(Math.abs(x - center)/rightWidth,shape)/shape);
		}
		return signal/(signal + noise);
	}
	
}
