/*
 * Holds a DualMatrix of values, read by row from column 0 through getValue, together with four
 * DualNumber results fixed at construction, and only stores and returns them.
 */
package com.norratro.maths.splines;

public class DualSplineResult {
  private final DualNumber lambda;
  private final DualMatrix matrix;
  private final DualNumber Vp;
  private final DualNumber Tp;
  private final DualNumber sse;

  protected DualSplineResult(DualMatrix matrix, DualNumber sse, DualNumber Vp, DualNumber Tp, DualNumber lambda) {
    this.matrix = matrix;
    this.sse = sse;
    this.Vp = Vp;
    this.Tp = Tp;
    this.lambda = lambda;
  }

  public DualNumber lambda() {
    return lambda;
  }

  public DualNumber getValue(int i) {
    return matrix.get(i, 0);
  }

  public DualNumber getSSE() {
    return sse;
  }
  public DualNumber getVp() {
    return Vp;
  }
  public DualNumber getTp() {
    return Tp;
  }
}
