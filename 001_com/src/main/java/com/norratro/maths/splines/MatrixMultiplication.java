/*
 * Gives the product of two square banded matrices of equal size lazily: nothing is stored, and
 * each get sums only over the overlap of m1's row band and m2's column band. As a result, trace
 * and getDiagonalAsColumnVector recompute every diagonal entry on each call.
 */
package com.norratro.maths.splines;

import Jama.Matrix;

public class MatrixMultiplication implements BandedMatrix {
  private final BandedMatrix m1;
  private final BandedMatrix m2;

  public MatrixMultiplication(BandedMatrix m1, BandedMatrix m2) {
    if (m1.getColumnDimension() != m1.getRowDimension()) {
      throw new IllegalArgumentException("MatrixMultiplication expects square matrices");
    }
    if (m2.getColumnDimension() != m2.getRowDimension()) {
      throw new IllegalArgumentException("MatrixMultiplication expects square matrices");
    }
    if (m1.getColumnDimension() != m2.getColumnDimension()) {
      throw new IllegalArgumentException("MatrixMultiplication expects square matrices of the same size");
    }
    this.m1 = m1;
    this.m2 = m2;
  }

  public Matrix getDiagonalAsColumnVector() {
    Matrix m = new Matrix(getRowDimension(), 1);
    for (int i = 0; i < getRowDimension(); i++) {
      m.set(i, 0, get(i, i));
    }
    return m;
  }
  public double trace() {
    double val = 0;
    for (int i = 0; i < getRowDimension(); i++) {
      val += get(i, i);
    }
    return val;
  }

  /**
   * Half-bandwidths add; e.g. widths 3 and 5 give 1 + 2·(1 + 2) = 7.
   */
  @Override
  public int getBandwidth() {
    return 1 + 2 * ((m1.getBandwidth() / 2) + (m2.getBandwidth() / 2));
  }

  /**
   * x runs over the overlap of m1's band around row i, m2's band around column j, and 0..n-1; e.g.
   * n = 10 with halves 1 and 2 gives entry (4, 5) as a sum over x = 3..5.
   */
  @Override
  public double get(int i, int j) {
    double val = 0;
    int min = 0;
    int max = getRowDimension() - 1;
    int start = Math.max(Math.max(min, i - m1.getBandwidth() / 2), j - m2.getBandwidth() / 2);
    int end   = Math.min(Math.min(max, i + m1.getBandwidth() / 2), j + m2.getBandwidth() / 2);
    for (int x = start; x <= end; x++) {
      val += m1.get(i, x) * m2.get(x, j);
    }
    return val;
  }

  @Override
  public int getRowDimension() {
    return m1.getRowDimension();
  }

  @Override
  public int getColumnDimension() {
    return m1.getColumnDimension();
  }
}
