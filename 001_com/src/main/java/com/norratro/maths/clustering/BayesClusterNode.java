/*
 * Builds a tree of clustered points where each node keeps per-dimension sums and sums of pairwise
 * products, so a merge adds two nodes' statistics and the mean and covariance come from those
 * totals without revisiting points. A leaf holds one point and its index; a merged node holds two
 * ordered children and no point. Indexed lookups walk the children in order by subtracting their
 * sizes. Nodes are ordered by size, then by leaf index or by their children in turn.
 */
package com.norratro.maths.clustering;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class BayesClusterNode implements Comparable<BayesClusterNode> {

	public int pointIndex() {
		return pointIndex;
	}

    /**
     * Only a node with no children may take a new point; a merged node throws
     * IllegalStateException.
     */
    public void setPoint(Vec point) {
    	if (subClusters.isEmpty()) {
    		this.point = point;
    	} else {
    		throw new IllegalStateException();
    	}
    }

	private List<BayesClusterNode> subClusters;
	private Vec point;
    private int pointIndex;
	public double ds;
	public double ps;
	public double PDT;
	public double rk;
	int nClustersLeft;
    public Vec point() {
		return point;
	}
	private int size;
	private double[] sums;
	private double[][] sumsOfProducts;

	/**
	 * Sums start as the point itself and the products as its outer product: point (1,2) gives sums
	 * [1,2] and products [[1,2],[2,4]]. With null priors, ds, ps and PDT stay 0.
	 */
	public BayesClusterNode(Vec point, ClusteringPriors priors, int nClustersLeft, int pointIndex) {
		this.point = point;
		sums = new double[point.size()];
		sumsOfProducts = new double[point.size()][point.size()];
		for (int i = 0; i < point.size(); i++) {
			sums[i] = point.val(i);
			for (int j = 0; j < point.size(); j++) {
				sumsOfProducts[i][j] = point.val(i) * point.val(j);
			}
		}
		if (priors != null) {
			this.ds = 1.0;
			this.ps = priors.getAlpha();
			this.PDT = priors.PDH1(point);
		}
		this.nClustersLeft = nClustersLeft;
		this.pointIndex = pointIndex; //index of point in points array for point map				
		this.subClusters = new LinkedList<BayesClusterNode>();
		this.size = 1;
	}

	/**
	 * Statistics are added element by element, taking the dimension from the left child, so both
	 * children must have the same dimension.
	 */
	public BayesClusterNode(BayesClusterNode left, BayesClusterNode right) {
		this.point = null;
		this.subClusters = new LinkedList<BayesClusterNode>();
		subClusters.add(left);
		subClusters.add(right);
		
		this.size = left.size() + right.size();
		
		int d = left.sums.length;
		this.sums = new double[d];
		this.sumsOfProducts = new double[d][d];
		for (int i = 0; i < d; i++) {
			sums[i] = left.sums[i] + right.sums[i];
			for (int j = 0; j < d; j++) {
				sumsOfProducts[i][j] = left.sumsOfProducts[i][j]
						+ right.sumsOfProducts[i][j];
			}
		}
	}

	public int nDimensions() {
		return sums.length;
	}

	/**
	 * Population covariance over the first two dimensions, E[xy] minus E[x]E[y], divided by size
	 * rather than size minus one.
	 */
	public Matrix covariance2D() {
		Matrix m = new Matrix(2, 2);
		for (int x = 0; x < 2; x++) {
			for (int y = 0; y < 2; y++) {
				m.set(x, y, sumsOfProducts[x][y] / size() - sums[x] / size()
						* (sums[y] / size()));
			}
		}
		return m;
	}

	/**
	 * For leaves (0,0) and (2,2): sums (2,2), every product total 4, size 2, so each entry is 4/2
	 * - 1*1 = 1.
	 */
	public Matrix covariance() {
		Matrix m = new Matrix(nDimensions(), nDimensions());
		for (int d1 = 0; d1 < nDimensions(); d1++) {
			for (int d2 = 0; d2 < nDimensions(); d2++) {
				m.set(d1, d2, sumsOfProducts[d1][d2] / size()
						- sums[d1] / size() * (sums[d2] / size()));
			}
		}
		return m;
	}

	/**
	 * Takes the square root of the larger of the first two eigenvalues, so at least two dimensions
	 * are needed.
	 */
	public double maxSTD() {
		EigenvalueDecomposition e = covariance().eig();
		double ev1 = e.getRealEigenvalues()[0];
		double ev2 = e.getRealEigenvalues()[1];

		if (ev1 > ev2) {
			return Math.sqrt(ev1);
		}

		return Math.sqrt(ev2);

	}
	
	public Vec meanPt() {
		double[] vs = new double[nDimensions()];
		for (int i = 0; i < vs.length; i++) {
			vs[i] =  sums[i] / size() ;
		}
		return Vecs.vec(vs);
	}

	/**
	 * The index counts leaves left to right: with children of sizes 3 and 2, index 4 skips the
	 * first child and becomes index 1 in the second.
	 */
	public BayesClusterNode getLeaf(int index) {
		if (point != null) {
			return this;
		}
		Iterator<BayesClusterNode> i = subClusters.listIterator();
		while (i.hasNext()) {
			BayesClusterNode c = i.next();
			if (index >= c.size()) {
				index -= c.size();
			} else {
				return c.getLeaf(index);
			}
		}
		// Reached when the index is at least the node's size.
		throw new ArrayIndexOutOfBoundsException();
	}

	public Vec get(int index) {
		if (point != null) {
			return point;
		}
		Iterator<BayesClusterNode> i = subClusters.listIterator();
		while (i.hasNext()) {
			BayesClusterNode c = i.next();
			if (index >= c.size()) {
				index -= c.size();
			} else {
				return c.get(index);
			}
		}
		throw new ArrayIndexOutOfBoundsException();
	}

	public int size() {
		

		return size;
	}

	@Override
	public int compareTo(BayesClusterNode other) {
		if (other == this) {
			return 0;
		}
		if (this.size() > other.size()) {
			return 1;
		}
		if (this.size() < other.size()) {
			return -1;
		}
		// expect size 1 to mean leaf
		if (this.size() == 1) {
			if (pointIndex < other.pointIndex)
				return -1;
			if (pointIndex > other.pointIndex)
				return 1;
			return 0;
		} else {
			
			if (this.subClusters.size() > other.subClusters.size()) {
				return 1;
			}
			if (this.subClusters.size() < other.subClusters.size()) {
				return -1;
			}
			for (int i = 0; i < subClusters.size(); i++) {
				
				int c = this.subClusters.get(i).compareTo(other.subClusters.get(i));
				if (c != 0) {
					return c;
				}
			}
			
			return 0;
			
		}
	}

}
