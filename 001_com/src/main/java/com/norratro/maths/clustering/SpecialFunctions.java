/*
 * Computes the Gamma function and its natural logarithm with Lanczos-style series; both static
 * methods are independent and share no state.
 */
package com.norratro.maths.clustering;

/**
 * Contains implementation of special functions
 * @ingroup tng
 */
public class SpecialFunctions {
	/** Calculates Gamma function of given real value x using the Lanczos approximation. */
	public static double gamma(double x) {
        final int g = 7;
        final double c[] = {0.99999999999980993, 676.5203681218851, -1259.1392167224028,
            771.32342877765313, -176.61502916214059, 12.507343278686905,
            -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};
 
        // Reflection formula Γ(x)Γ(1−x)=π/sin(πx) maps arguments below 0.5 onto 1−x, which is at
        // least 0.5, so the recursion goes only one level deep.
        if(x < 0.5) return Math.PI / (Math.sin(Math.PI * x)*gamma(1-x));
        x -= 1;
 
        double a = c[0];
        double t = x+g+0.5;
        for(int i = 1; i < g+2; i++) a += c[i]/(x+i);
 
        return Math.sqrt(2*Math.PI) * Math.pow(t, (x+0.5)) * Math.exp(-t) * a;
    }
	
	/** Implementation of ln(gamma(xx)) */
	public static double logGamma(double xx) {
		double x,tmp,ser;
	    double[] cof = new double[6];
	    cof[0]=76.18009173; cof[1]=-86.50532033; cof[2]=24.01409822;
	    cof[3]=-1.231739516; cof[4]=0.00120858003; cof[5]=-5.36382e-6;
	    int j;
	    x=xx-1.0;
	    tmp=x+5.5;
	    // tmp holds the negated log of the power and exponential factors, so returning −tmp plus
	    // the log of the series stays in log space.
	    tmp -= (x+0.5)*Math.log(tmp);
	    ser=1.0;
	    for (j=0;j<=5;j++) {
	    	x += 1.0;
	    	ser += cof[j]/x;
	    }
	    return -tmp+Math.log(2.50662827465*ser);
	}
}
