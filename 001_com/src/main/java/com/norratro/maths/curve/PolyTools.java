/*
 * Static helpers for polynomials stored as coefficient arrays in increasing power: least-squares
 * fitting over a range of points, evaluation, derivative and tangent line.
 */
package com.norratro.maths.curve;

import Jama.Matrix;
import Jama.QRDecomposition;

import java.util.List;

import org.tornetro.vector.Vec;

public class PolyTools {

	/**
	 * Solves the Vandermonde system by QR, which gives the least-squares fit over indices
	 * startInclusive..endExclusive-1. Jama throws if M is rank deficient, for example when there
	 * are fewer distinct x values than order+1.
	 */
	public static double[]fit(List<Vec> vec,int startInclusive,int endExclusive, int order){
		Matrix M=new Matrix(endExclusive-startInclusive,order+1);
		Matrix v=new Matrix(endExclusive-startInclusive,1);
		for(int i=startInclusive;i<endExclusive;i++){
			double x=vec.get(i).x();
			v.set(i-startInclusive, 0, vec.get(i).y());
			for(int p=0;p<=order;p++){
				M.set(i-startInclusive, p, Math.pow(x, p));
			}
		}
		QRDecomposition co=new QRDecomposition(M);
		Matrix a = co.solve(v);
		double[]r=new double[a.getRowDimension()];
		for(int i=0;i<r.length;i++)r[i]=a.get(i, 0);
		return r;
		
	}
	
	public static double polyVal(double[]coeff,double x){
		double r=0;
		for(int i=0;i<coeff.length;i++){
			r+=coeff[i]*Math.pow(x, i);
		}
		return r;
	}
	
	public static double polyDer(double[]coeff,double x){
		double r=0;
		for(int i=1;i<coeff.length;i++){
			r+=coeff[i]*Math.pow(x, i-1)*i;
		}
		return r;
	}
	
	/**
	 * Returns the intercept and slope of the tangent at x. For x² at x=3, y=9 and the slope is 6,
	 * giving {-9, 6}.
	 */
	public static double[]tangent(double[]coeffP,double x){
		double y = polyVal(coeffP,x);
		double t=polyDer(coeffP,x);
		return new double[]{y-t*x,t};
	}
	
}
