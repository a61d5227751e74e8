/*
 * Stores an n-by-n banded matrix of DualNumber entries as one band per diagonal offset, each band
 * being a constant value with a few special entries at either end, so storage does not grow with
 * n. get maps (row, column) to a band and a position along it. Sums, scalings and transposes work
 * band by band and return new matrices, while the product computes only edge entries and one
 * interior entry per band, which it takes as that band's constant.
 */
package com.norratro.maths.splines;

import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DualNearlyCirculantBandedMatrix implements DualBandedMatrix {
  /**
   * Positions count from 0 at the band's top-left end; begin[p] overrides position p, end[q]
   * overrides the q-th position back from the bottom-right end, and all others read value.
   */
  static class DualNearlyCirculantBand {
    /**
     * End entries are prepended so the output reads in position order: begin [a], value v, end [c,
     * d] gives [a |v|d c ].
     */
    @Override public String toString() {
      String prefix = "";
      for (int x = 0; x < begin.length; x++) prefix += begin[x] + " ";
      prefix += "|";
      String suffix = "";
      for (int x = 0; x < end.length; x++) suffix = end[x] + " " + suffix;
      suffix = "|" + suffix;
      return "[" + prefix + value + suffix + "]";
    }

    DualNumber[] begin;
    DualNumber[] end;
    DualNumber value;

    public DualNearlyCirculantBand() {
      this(new DualNumber[0], new DualNumber[0], new DualNumber());
    }

    /**
     * The arrays are copied so later writes by the caller do not reach the band.
     */
    public DualNearlyCirculantBand(DualNumber[] begin, DualNumber[] end, DualNumber value) {
      this.begin = new DualNumber[begin.length];
      System.arraycopy(begin, 0, this.begin, 0, begin.length);
      this.end = new DualNumber[end.length];
      System.arraycopy(end, 0, this.end, 0, end.length);
      this.value = value;
    }

    /**
     * n is the band's length, and begin is checked before end. Example: a length-5 band with two
     * end entries reads end[0] at position 4 and end[1] at position 3.
     */
    public DualNumber get(int i, int n) {
      if (i < begin.length) return begin[i];
      int endOffset = n - 1 - i;
      if (endOffset < end.length) return end[endOffset];
      return value;
    }

    public int nSpecialCasesBegin() {
      return begin.length;
    }
    public int nSpecialCasesEnd() {
      return end.length;
    }

    public DualNearlyCirculantBand times(double c) {
      DualNumber[] b = new DualNumber[begin.length];
      for (int x = 0; x < b.length; x++) b[x] = begin[x].times(c);
      DualNumber[] e = new DualNumber[end.length];
      for (int x = 0; x < e.length; x++) e[x] = end[x].times(c);
      return new DualNearlyCirculantBand(b, e, value.times(c));
    }

    /**
     * Both bands are taken to have the same length; where only one has a special entry, the
     * other's value fills in. Example: begin [a] with value v plus begin [p, q] with value w gives
     * begin [a+p, v+q] and value v+w.
     */
    public DualNearlyCirculantBand plus(DualNearlyCirculantBand band) {
      DualNumber[] b = new DualNumber[Math.max(this.nSpecialCasesBegin(), band.nSpecialCasesBegin())];
      DualNumber[] e = new DualNumber[Math.max(this.nSpecialCasesEnd(),   band.nSpecialCasesEnd())];
      Arrays.fill(b, DualNumber.ZERO);
      Arrays.fill(e, DualNumber.ZERO);
      for (int i = 0; i < begin.length; i++) b[i] = begin[i];
      for (int i = 0; i < end.length;   i++) e[i] = end[i];
      for (int i = 0; i < band.begin.length; i++) b[i] = b[i].plus(band.begin[i]);
      for (int i = 0; i < band.end.length;   i++) e[i] = e[i].plus(band.end[i]);
      if (this.begin.length < b.length) {
        for (int i = this.begin.length; i < b.length; i++) b[i] = b[i].plus(value);
      }
      if (band.begin.length < b.length) {
        for (int i = band.begin.length; i < b.length; i++) b[i] = b[i].plus(band.value);
      }
      if (this.end.length < e.length) {
        for (int i = this.end.length; i < e.length; i++) e[i] = e[i].plus(value);
      }
      if (band.end.length < e.length) {
        for (int i = band.end.length; i < e.length; i++) e[i] = e[i].plus(band.value);
      }
      return new DualNearlyCirculantBand(b, e, value.plus(band.value));
    }
  }

  /**
   * Offset k, from -m to m, is stored at index k + m.
   */
  final List<DualNearlyCirculantBand> bands;
  final int n;

  public DualNearlyCirculantBandedMatrix(int n, int halfBandwidth) {
    this.n = n;
    this.bands = new ArrayList<DualNearlyCirculantBand>(2 * halfBandwidth + 1);
    for (int x = -halfBandwidth; x <= halfBandwidth; x++) {
      bands.add(new DualNearlyCirculantBand());
    }
  }

  public int m() {
    return bands.size() / 2;
  }

  /**
   * Band -i becomes the same object as band +i. Upper bands are indexed by row and lower ones by
   * column, so (r, r+i) and (r+i, r) both read position r, and the result equals its transpose.
   */
  public DualNearlyCirculantBandedMatrix makeExactlySymmetric() {
    DualNearlyCirculantBandedMatrix b = new DualNearlyCirculantBandedMatrix(n, m());
    b.setBand(0, getBand(0));
    for (int i = 1; i <= m(); i++) {
      b.setBand(i, getBand(i));
      b.setBand(-i, getBand(i));
    }
    return b;
  }

  @Override
  public int getBandwidth() {
    return bands.size();
  }
  public int n() {
    return n;
  }


  @Override
  public int getRowDimension() {
    return n;
  }

  @Override
  public int getColumnDimension() {
    return n;
  }

  public void print() {
    for (int i = 0; i < n(); i++) {
      for (int j = 0; j < n(); j++) {
        System.out.print(get(i,j) + " , ");
      }
      System.out.println();
    }
  }
  public void setBand(int index, DualNumber[] begin, DualNumber[] end, DualNumber value) {
    setBand(index, new DualNearlyCirculantBand(begin, end, value));
  }
  protected void setBand(int index, DualNearlyCirculantBand band) {
    bands.set(index + m(), band);
  }

  /**
   * Offsets beyond m read zero. Upper bands are indexed by row, lower ones by column, and a band's
   * length is n minus the offset's size; e.g. n = 5, entry (1, 3) reads position 1 of band +2,
   * whose length is 3.
   */
  @Override
  public DualNumber get(int i, int j) {
    int diffAll = j - i;
    int diff = diffAll + bands.size() / 2;
    if (diff < 0 || diff >= bands.size()) {
      return DualNumber.ZERO;
    }
    if (diffAll >= 0) {
      return bands.get(diffAll + m()).get(i, n - diffAll);
    }
    else {
      return bands.get(diffAll + m()).get(j, n + diffAll);
    }
  }


  /**
   * Uses only real parts. Jama's Matrix(double[], int) packs by columns, so the result is n-by-1.
   */
  public Matrix matrixVectorMult(Matrix v) {
    if (v.getRowDimension() != n() || v.getColumnDimension() != 1) {
      throw new IllegalArgumentException("Vector must have dimensions n x 1");
    }
    double[] result = new double[n()];
    for (int i = 0; i < result.length; i++) {
      for (int j = Math.max(0, i - m()); j <= Math.min(n()-1, i + m()); j++) {
        result[i] += get(i, j).real() * v.get(j, 0);
      }
    }
    return new Matrix(result, n());
  }

  /**
   * Offset k goes to -k with its arrays unchanged, since swapping row and column keeps each
   * entry's position along the band. The list runs from offset -m, so the target starts at +m.
   */
  public DualNearlyCirculantBandedMatrix transpose() {
    DualNearlyCirculantBandedMatrix b = new DualNearlyCirculantBandedMatrix(n(), m());
    int index = m();
    for (DualNearlyCirculantBand band : bands) {
      b.setBand(index, band.begin, band.end, band.value);
      index--;
    }
    return b;
  }

  public DualNearlyCirculantBandedMatrix times(double c) {
    DualNearlyCirculantBandedMatrix b = new DualNearlyCirculantBandedMatrix(n(), m());
    int index = -m();
    for (DualNearlyCirculantBand band : bands) {
      b.setBand(index, band.times(c));
      index++;
    }
    return b;
  }

  public DualNearlyCirculantBandedMatrix plus(DualNearlyCirculantBandedMatrix b) {
    if (b.n() != n()) {
      throw new IllegalArgumentException("Can only add matrices of the same size");
    }
    DualNearlyCirculantBandedMatrix result =
        new DualNearlyCirculantBandedMatrix(n(), Math.max(this.m(), b.m()));
    for (int index = -result.m(); index <= result.m(); index++) {
      result.setBand(index,
          getBand(index).plus(b.getBand(index)));
    }
    return result;
  }

  /**
   * k spans b1's band around row i, clipped to 0..n-1, and b2.get gives zero outside b2's band.
   */
  private static DualNumber mult(DualNearlyCirculantBandedMatrix b1, DualNearlyCirculantBandedMatrix b2, int i, int j) {
    DualNumber result = DualNumber.ZERO;
    for (int k = Math.max(0, i - b1.m()); k <= Math.min(b1.n() - 1, i + b1.m()); k++) {
      result = result.plus(b1.get(i, k).times(b2.get(k, j)));
    }
    return result;
  }

  /**
   * For each offset, entries are computed from the band's start until row and column both reach
   * the getSpecialBegin thresholds, and that entry becomes the constant. Entries are then computed
   * back from the end while row or column is within getSpecialEnd of n. One n-length cache serves
   * both arrays.
   */
  public DualNearlyCirculantBandedMatrix times(DualNearlyCirculantBandedMatrix b) {
    if (b.n() != n()) {
      throw new IllegalArgumentException("Can only multiply matrices of the same size");
    }

    int bandwidth = m() + b.m();
    DualNearlyCirculantBandedMatrix result = new DualNearlyCirculantBandedMatrix(n(), bandwidth);

    DualNumber[] cache = new DualNumber[n()];
    for (int index = -bandwidth; index <= bandwidth; index++) {

      int thisSpecialBegin = getSpecialBegin();
      int bSpecialBegin    = b.getSpecialBegin();
      int thisSpecialEnd   = getSpecialEnd();
      int bSpecialEnd      = b.getSpecialEnd();

      // Lower bands start at (-index, 0) and are positioned by column, which cacheIndex follows.
      // If no position passes the test, all entries go to begin and the value stays zero.
      if (index <= 0) {
        DualNumber bandVal = DualNumber.ZERO;
        int cacheIndex = 0;
        for (int i = -index; i < n(); i++) {
          int j = i + index;
          if (i >= thisSpecialBegin && j >= bSpecialBegin) {
            bandVal = mult(this, b, i, j);
            break;
          }
          cache[cacheIndex] = mult(this, b, i, j);
          cacheIndex++;
        }
        DualNumber[] begin = new DualNumber[cacheIndex];
        System.arraycopy(cache, 0, begin, 0, cacheIndex);


        cacheIndex = 0;
        // Walking up from the last position puts that position at end[0], as the band lookup
        // expects.
        for (int i = n() - 1; i >= -index; i--) {
          int j = i + index;
          if (i >= n() - thisSpecialEnd || j >= n() - bSpecialEnd) {
            cache[cacheIndex] = mult(this, b, i, j);
            cacheIndex++;
          }
          else break;
        }
        DualNumber[] end = new DualNumber[cacheIndex];
        System.arraycopy(cache, 0, end, 0, cacheIndex);

        result.setBand(index, new DualNearlyCirculantBand(begin, end, bandVal));
      }
      else {
        DualNumber bandVal = DualNumber.ZERO;
        int cacheIndex = 0;
        for (int j = index; j < n(); j++) {
          int i = j - index;
          if (i >= thisSpecialBegin && j >= bSpecialBegin) {
            bandVal = mult(this, b, i, j);
            break;
          }
          cache[cacheIndex] = mult(this, b, i, j);
          cacheIndex++;
        }
        DualNumber[] begin = new DualNumber[cacheIndex];
        System.arraycopy(cache, 0, begin, 0, cacheIndex);


        cacheIndex = 0;
        for (int j = n() - 1; j >= index; j--) {
          int i = j - index;
          if (i >= n() - thisSpecialEnd || j >= n() - bSpecialEnd) {
            cache[cacheIndex] = mult(this, b, i, j);
            cacheIndex++;
          }
          else break;
        }
        DualNumber[] end = new DualNumber[cacheIndex];
        System.arraycopy(cache, 0, end, 0, cacheIndex);

        result.setBand(index, new DualNearlyCirculantBand(begin, end, bandVal));
      }

    }

    return result;
  }
  /**
   * Smallest row from which every band reads its constant and the window i-m..i+m no longer clips
   * at 0. Band -d is indexed by column i-d, so it adds d. Example: m = 1 with two begin entries on
   * band -1 gives 3.
   */
  protected int getSpecialBegin() {
    int result = bands.size() / 2;
    for (int i = -m(); i <= m(); i++) {
      result = Math.max(result, getBand(i).nSpecialCasesBegin() + Math.abs(i));
    }
    return result;
  }
  protected int getSpecialEnd() {
    int result = bands.size() / 2;
    for (int i = -m(); i <= m(); i++) {
      result = Math.max(result, getBand(i).nSpecialCasesEnd() + Math.abs(i));
    }
    return result;
  }
  /**
   * Offsets beyond m give a fresh zero band, which lets plus combine matrices of different widths.
   */
  protected DualNearlyCirculantBand getBand(int index) {
    if (index < -m() || index > m()) {
      return new DualNearlyCirculantBand();
    }
    return bands.get(index + m());
  }
}
