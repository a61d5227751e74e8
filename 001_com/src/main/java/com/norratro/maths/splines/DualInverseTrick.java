package com.norratro.maths.splines;

import java.util.Map;
import java.util.TreeMap;

/**
 * Suppose K = LU, where L is lower and U is upper, and we attempt to solve the
 * equation Ky = w. First solve for z in Lz = w, then solve for y in Uy = z. This
 * algorithm is for finding entries of the inverse of K, given its Cholesky
 * Decomposition. Computed entries are cached.
 */
public class DualInverseTrick implements DualBandedMatrix {

	private final DualBandedSymmetricCholeskyDecomposition bscd;
	
	/**
	 * Cache of computed entries. Only entries with i<=j are stored, because get maps j<i to (j,i).
	 */
	private final Map<IJ,DualNumber> values = new TreeMap<IJ,DualNumber>();

	public DualInverseTrick(DualBandedSymmetricCholeskyDecomposition bscd) {
		this.bscd = bscd;
	}

	@Override
	public int getBandwidth() {
		// The inverse of a band matrix is in general full, so the band is set to cover every
		// diagonal.
		return bscd.getRowDimension()*2+1;
	}
	
	/**
	 * Going from the last row upward fills the cache so each recursive call finds its later
	 * entries already computed.
	 */
	public void calculateDiagonals() {
		for (int i=getRowDimension()-1; i>=0; i--) {
			get(i,i);
		}
	}
	
	@Override
	public DualNumber get(int i, int j) {
		if (values.containsKey(new IJ(i, j))) {
			return values.get(new IJ(i, j));
		}
		if (i == j) {
			int bandWidthM = this.bscd.getBandWidthM();
			int columnDimension = this.bscd.getColumnDimension();
			DualNumber value = this.bscd.getDDiagonalValue(i);
			// The sum stops at the band or at the last column, whichever comes first.
			for (int k=1; k<=Math.min(bandWidthM, columnDimension-i-1); k++) {
				// Needs entries (i,i+k) of later rows; the recursion ends at the bottom-right
				// corner.
				value = value.minus( this.bscd.getUValue(i+k, i).times( this.get(i, i+k) ) );
			}
			values.put(new IJ(i, j),value);
			return value;
		}
		else if (j > i) {
			int bandWidthM = this.bscd.getBandWidthM();
			int columnDimension = this.bscd.getColumnDimension();
			DualNumber value = DualNumber.ZERO;
			for (int k=1; k<=Math.min(bandWidthM, columnDimension-i-1); k++) {
				value = value.minus( this.bscd.getUValue(i+k, i).times( this.get(i+k, j) ) );
			}
			values.put(new IJ(i, j),value);
			return value;
		}
		else if (j < i) {
			// The inverse of a symmetric matrix is symmetric.
			return get(j, i);
		}
		else {
			return DualNumber.ZERO;
		}
	}

	@Override
	public int getRowDimension() {
		return this.bscd.getRowDimension();
	}

	@Override
	public int getColumnDimension() {
		return this.bscd.getColumnDimension();
	}
	
	public int size() {
		return values.size();
	}

	private static class IJ implements Comparable<IJ>{

		private int i;
		private int j;
		
		public IJ(int i, int j) {
			this.i = i;
			this.j = j;
		}

		@Override
		public int compareTo(IJ ij) {
			// This sorts in descending order. TreeMap only needs a consistent total order.
			if (ij.i < this.i) return -1;
			if (ij.i > this.i) return 1;
			if (ij.j < this.j) return -1;
			if (ij.j > this.j) return 1;
			return 0;
		}
	}

}
