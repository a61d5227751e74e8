/*
 * Holds one placement's normal-inverse-gamma posterior: coefficient mean m, precision Vinv, shape
 * a and scale b. The copy constructor deep-copies the matrices so each placement starts from its
 * own copy of the default prior, and PiecewiseLinearRegression then replaces the fields in place.
 */
package com.norratro.maths.curve;

import Jama.Matrix;

import com.norratro.maths.clustering.SpecialFunctions;

class PiecewiseLinearRegressionPrior {
	public Matrix Vinv,m;
	public double a,b;
	
	public PiecewiseLinearRegressionPrior(){}
	
	public PiecewiseLinearRegressionPrior(PiecewiseLinearRegressionPrior ase) {
		this.Vinv = ase.Vinv.copy();
		this.m = ase.m.copy();
		this.a = ase.a;
		this.b = ase.b;
	}
	
	public double P(double t2,double t1,double x,int np){
		return Math.sqrt(t2/Vinv.det())*SpecialFunctions.gamma(a)/SpecialFunctions.gamma(t1)/Math.pow(Math.PI, np/2.0)*Math.pow(x, t1)*Math.pow(b, -a);
	}
	
	public double lnP(double t2,double t1,double x,int np){
		return (-Math.log(Vinv.det())+Math.log(t2))/2+SpecialFunctions.logGamma(a)-SpecialFunctions.logGamma(t1)-Math.log(Math.PI)*np/2.0+Math.log(x)*t1+Math.log(b)*-a;
	}
	
	public double PSimplified(){
		return Math.pow(b, -a)/Math.sqrt(Vinv.det());
	}

	/**
	 * Keeps only the b and det(Vinv) terms of lnP, which is enough to compare placements that
	 * share the prior and the update count.
	 */
	public double lnPSimplified(){
		return Math.log(b)*-a-Math.log(Vinv.det())/2;
	}
}
