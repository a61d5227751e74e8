/*
 * Holds the outcome of one spline fit: the fitted values, the figures sse, Vp and Tp, and the
 * lambda used. When they were computed, it also holds first and second derivatives and the sigma2
 * matrices for values and derivative. Getters hand back the stored references directly.
 */
package com.norratro.maths.splines;

import Jama.Matrix;

public class SplineResult
{
    private final double lambda;
    private final Matrix m, md, mdd;
    private final double sse, Vp, Tp;
    private final Matrix mSigma2, mdSigma2;

    /**
     * Leaves md, mdd, mSigma2 and mdSigma2 null, so their getters return null for results built
     * this way.
     */
    protected SplineResult(Matrix m, double sse, double Vp, double Tp, double lambda)
    {
        this.m = m;
        this.sse = sse;
        this.Vp = Vp;
        this.Tp = Tp;
        this.lambda = lambda;
        this.md = null;
        this.mdd = null;
        this.mSigma2 = null;
        this.mdSigma2 = null;
    }

    protected SplineResult(Matrix m, double sse, double Vp, double Tp, double lambda, Matrix md, Matrix mdd, Matrix mSigma2, Matrix mdSigma2)
    {
        this.m = m;
        this.sse = sse;
        this.Vp = Vp;
        this.Tp = Tp;
        this.lambda = lambda;
        this.md = md;
        this.mSigma2 = mSigma2;
        this.mdSigma2 = mdSigma2;
        this.mdd = mdd;
    }

    public double lambda()
    {
        return lambda;
    }

    /**
     * Reads row n of the first column; an index outside the rows makes Jama's array access throw
     * ArrayIndexOutOfBoundsException.
     */
    public double getValue(int n)
    {
        return m.get(n, 0);
    }

    public double getSSE()
    {
        return sse;
    }

    public double getVp()
    {
        return Vp;
    }

    public double getTp()
    {
        return Tp;
    }

    /**
     * The Matrix itself is returned, so changes made through Jama's set affect this result.
     */
    public Matrix getValues()
    {
        return m;
    }

    public Matrix getValuesSigma2()
    {
        return mSigma2;
    }

    public Matrix getDerivative()
    {
        return md;
    }

    public Matrix getSecondDerivative()
    {
        return mdd;
    }

    public Matrix getDerivativeSigma2()
    {
        return mdSigma2;
    }







}
