package com.norratro.maths.FFTSmoothing;

/**
 * The great feature of FFT's is how you can filter them to reduce noise. You
 * just define your favorite filter function which kills off all the high
 * frequency garbage.
 */
public interface FFTFilterFunction {

    /**
     * Returns the weight applied to a sample at x; 1 keeps it, values near 0 suppress it.
     */
    double evaluateFilterAt(double x);
}
