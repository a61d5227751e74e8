/*
 * Generates synthetic curves for numbered reactions. One kind is a sigmoid of cycle number, and
 * the other is a falling curve built from cumulative Gaussians of temperature. The rid seeds a
 * Random that perturbs that reaction's parameters in a fixed order, so one reaction sampled at
 * many points keeps the same shape. Math.random adds unseeded noise on top, so repeated calls with
 * the same arguments can still differ.
 */
package com.norratro.pcr.simulation.kinetics;

import java.util.Random;

public class DyeLevelSimulation {

	/**
	 * Each noise value is a half-width: a draw adds (r - 0.5) * noise * 2, a uniform offset within
	 * plus or minus noise.
	 */
	double cycleNoise		    = 0.03125;
	double ampNoise			    = 0.0625;
	double efficiencyMean	    = 1.9;
	double efficiencyNoise	    = 0.025;
	double gradientMean		    = 0.0;
	double gradientNoise	    = 0.0;
	double offsetMean		    = 0.025;
	double offsetNoise		    = 0.0125;
	double finalNoise		    = 0.05/3;

	double meltTempNoise	    = 0.2;
	double meltSDMean		    = 0.5;
	double meltSDNoise		    = 0.6;

	/**
	 * These two are applied as (r - 0.5) * noise, so the offset spans only half their value on
	 * each side.
	 */
	double meltHeightNoise      = 0.25;
	double meltStartHeightNoise = 0.1;

	public DyeLevelSimulation() {
		
	}
	
	public DyeLevelSimulation(boolean withNoise) {
		this(2.0, 1.0, 0.0, 0.0, withNoise);
	}

	public DyeLevelSimulation(double efficiencyMean, double meltSDMean, double gradientMean,
			double offsetMean, boolean withNoise) {
		this.efficiencyMean = efficiencyMean;
		this.meltSDMean = meltSDMean;
		this.gradientMean = gradientMean;
		this.offsetMean = offsetMean;
		if(!withNoise) {
			cycleNoise		    = 0.0;
			ampNoise			= 0.0;
			efficiencyNoise	    = 0.0;
			gradientNoise	    = 0.0;
			offsetNoise		    = 0.0;
			finalNoise		    = 0.0;
			meltTempNoise	    = 0.0;
			meltSDNoise		    = 0.0;
			meltHeightNoise	    = 0.0;
			meltStartHeightNoise = 0.0;
		}
	}

	
	/**
	 * This constructor leaves meltHeightNoise and meltStartHeightNoise at their field defaults.
	 */
	public DyeLevelSimulation(double cycleNoise, double ampNoise, double efficiencyMean,
			double efficiencyNoise, double gradientMean, double gradientNoise,
			double offsetMean, double offsetNoise, double finalNoise,
			double meltTempNoise, double meltSDMean, double meltSDNoise) {
		this.cycleNoise		 = cycleNoise;
		this.ampNoise		 = ampNoise;
		this.efficiencyMean	 = efficiencyMean;
		this.efficiencyNoise = efficiencyNoise;
		this.gradientMean	 = gradientMean;
		this.gradientNoise	 = gradientNoise;
		this.offsetMean		 = offsetMean;
		this.offsetNoise	 = offsetNoise;
		this.finalNoise		 = finalNoise;
		this.meltTempNoise	 = meltTempNoise;
		this.meltSDMean		 = meltSDMean;
		this.meltSDNoise	 = meltSDNoise;
	}
	
	public double cyclingValue(int rid, int workingTarget, double cycle) {
		// Midpoint is 10 + rid + 5 * workingTarget, so rid 3 with target 2 centres the curve at
		// cycle 23.
		return cyclingValue(1.0, 10 + rid + workingTarget*5, rid, cycle);
	}
	
	/**
	 * When amp is not positive, the amp draw is skipped, which shifts every later draw for that
	 * seed. The slope scale is 1 / ln(efficiency): an efficiency of 2 gives about 1.4427.
	 */
	public double cyclingValue(double amp, double midpoint, int rid, double cycle) {
		Random r = new Random(rid);
		midpoint = midpoint + (r.nextDouble()-0.5)*cycleNoise*2;
		if (amp > 0)
			amp = amp + (r.nextDouble()-0.5)*ampNoise*2;
		return f(amp,midpoint,1.0/Math.log(efficiencyMean + (r.nextDouble()-0.5)*efficiencyNoise*2),gradientMean + (r.nextDouble()-0.5)*gradientNoise*2,offsetMean + (r.nextDouble()-0.5)*offsetNoise*2,cycle) + Math.random()*finalNoise;
	}
	
	public double meltValue(int rid, int workingTarget, double cycle) {
		// Midpoint is 75 + (rid % 16) + 5 * workingTarget, so rid 18 with target 1 gives 82.
		return meltValue(1.0, 75 + rid % 16 + workingTarget*5, rid, cycle);
	}

	public double meltValue(double amp, double midpoint, int rid, double cycle) {
		Random r = new Random(rid);
		// Discard the first four values of the seeded sequence
		r.nextDouble(); r.nextDouble(); r.nextDouble(); r.nextDouble();
		// If both flags are false, the result is just the noise term clipped at 0. If both are
		// true, each of the two drops starts from half the amplitude.
		boolean toA = r.nextBoolean(); boolean toT = r.nextBoolean();
		boolean amplify = toA && toT;
		double ampBase = amplify?amp/2:amp;
		double ampA = ampBase; double ampT = ampBase;
		ampA *= 1 + (r.nextDouble()-0.5)*meltHeightNoise; ampT *= 1 + (r.nextDouble()-0.5)*meltHeightNoise;
		amp *= 1 + (r.nextDouble()-0.5)*meltStartHeightNoise;
		double sd = meltSDMean + (r.nextDouble()-0.5)*meltSDNoise*2;
		// The second drop is centred 6 above the first.
		double mpA = midpoint + (r.nextDouble()-0.5)*meltTempNoise*2; double mpT = midpoint + 6 + (r.nextDouble()-0.5)*meltTempNoise*2;
		// The height is the full curve at 200 minus the part of each chosen drop already passed at
		// cycle. It is then scaled by a linear factor that is 1 at 20 and 0 at 160, and by 1/2.4.
		double v = toA||toT?(pi(amp,sd,mpA,200) - (toA ? pi(ampA,sd,mpA,cycle) : 0) - (toT ? pi(ampT,sd,mpT,cycle) : 0))*(1-(cycle-20.0)/140.0)*(1.0/2.4):(0);
		v += Math.random()*finalNoise;
		if (v < 0)
			v = 0;
		return v;
	}	
		/**
		 * A rational approximation of the error function for z >= 0, extended to negative z by odd
		 * symmetry. At z = 0 the coefficients sum to 1, so it returns 0.
		 */
		protected static double erf2(double z) {	
		double t = 1.0 / (1.0 + 0.47047 * Math.abs(z));
		double ans = 1 - t * (0.3480242 + t * (-0.0958798 + t * (0.7478556)))* Math.exp(-z * z);
		if (z >= 0) return ans;
		else return -ans;
	}
		
	/**
	 * Area under a Gaussian with peak amp, spread sd and centre mp, from minus infinity up to v.
	 * With amp 1 and sd 1 the total is about 2.5066, and at v = mp the result is half of that.
	 */
	protected static double pi(double amp, double sd, double mp, double v) {
		return (amp*sd*Math.sqrt(Math.PI*2)*(erf2((v-mp)/sd/Math.sqrt(2))+1)/2);
	}
	
	/**
	 * A logistic of height |amp| centred at k with scale |c1|, plus the line g * v + b. At v = k
	 * it gives |amp| / 2 + g * k + b.
	 */
	protected static double f(double amp, double k, double c1, double g, double b, double v) {
		return Math.abs(amp)/(1+Math.exp(-(v-k)/Math.abs(c1)))+g*v+b;
	}

}
