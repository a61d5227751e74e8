/*
 * Computes entries of a symmetric matrix from bscd's D and U values on demand and caches each in a
 * TreeMap. An entry (i, j) with j ≥ i is built from entries in higher rows, so recursion runs
 * toward the bottom-right corner.
 */
package com.norratro.maths.splines;

import java.util.Map;
import java.util.TreeMap;

public class InverseTrick implements BandedMatrix {
  private final BandedSymmetricCholeskyDecomposition bscd;

  private static class IJ implements Comparable<IJ> {
    private int i;
    private int j;
    public IJ(int i, int j) {
      this.i = i;
      this.j = j;
    }
    /**
     * Orders by i, then j, both descending; the TreeMap needs only a consistent order.
     */
    @Override
    public int compareTo(IJ that) {
      if (that.i < this.i) return -1;
      if (that.i > this.i) return  1;
      if (that.j < this.j) return -1;
      if (that.j > this.j) return  1;
      return 0;
    }
  }

  private final Map<IJ, Double> values = new TreeMap<IJ, Double>();
  public InverseTrick(BandedSymmetricCholeskyDecomposition bscd) {
    this.bscd = bscd;
  }

  /**
   * A half-bandwidth of n exceeds the matrix, so MatrixMultiplication sums over every index.
   */
  @Override
  public int getBandwidth() {
    return 2 * bscd.getRowDimension() + 1;
  }

  /**
   * Going from the last row up lets each diagonal find the higher-row entries it needs already
   * cached.
   */
  public void calculateDiagonals() {
    for (int i = getRowDimension() - 1; i >= 0; i--) {
      get(i, i);
    }
  }

  @Override
  public double get(int i, int j) {
    IJ ij = new IJ(i, j);
    if (values.containsKey(ij)) return values.get(ij);

    // The D value minus the sum over up to M rows below of U(i+x, i) times entry (i, i+x); the
    // last row returns its D value.
    if (i == j) {
      int M = bscd.getBandWidthM();
      int n = bscd.getColumnDimension();
      double Aii = bscd.getDDiagonalValue(i);
      for (int x = 1; x <= Math.min(M, n - i - 1); x++) {
        Aii -= (bscd.getUValue(i + x, i) * this.get(i, i + x));
      }
      values.put(ij, Aii);
      return Aii;
    }

    // Runs for any j > i, even outside the band.
    if (j > i) {
      int M = bscd.getBandWidthM();
      int n = bscd.getColumnDimension();

      double Aij = 0;
      for (int x = 1; x <= Math.min(M, n - i - 1); x++) {
        Aij -= bscd.getUValue(i + x, i) * this.get(i + x, j);
      }
      values.put(ij, Aij);
      return Aij;
    }

    if (j < i) {
      return this.get(j, i);
    }

    return 0;
  }

  @Override
  public int getRowDimension() {
    return bscd.getRowDimension();
  }

  @Override
  public int getColumnDimension() {
    return bscd.getColumnDimension();
  }

  public int size() {
    return values.size();
  }
}
