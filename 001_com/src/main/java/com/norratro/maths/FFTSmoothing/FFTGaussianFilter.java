package com.norratro.maths.FFTSmoothing;

/**
 * A Gaussian filter for reducing high frequency noise in the frequency domain.
 */
public class FFTGaussianFilter implements FFTFilterFunction {

    public double sigma;

    public FFTGaussianFilter() {
        sigma = 1;
    }

    public FFTGaussianFilter(double sigma) {
        this.sigma = sigma;
    }

    @Override
    public double evaluateFilterAt(double x) {
        // Unnormalised Gaussian: weight 1 at x = 0, about 0.607 at x = sigma.
        return java.lang.Math.exp(-0.5 * java.lang.Math.pow(x / sigma, 2.0));
    }
}
