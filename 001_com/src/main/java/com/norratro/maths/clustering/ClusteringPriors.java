package com.norratro.maths.clustering;

import Jama.Matrix;

import java.util.List;

import org.tornetro.vector.Vec;

/**
 * Priors of the Bayesian hierarchical clustering: a Dirichlet process concentration alpha and a
 * normal-inverse-Wishart prior on the mean and covariance of each (Gaussian) cluster.
 * @ingroup tng
 */
public class ClusteringPriors {
	/** Dirichlet process concentration */
	private static final double ALPHA = 1.0;
	
	/** Prior mean of a cluster's centre (mean of the data) */
	private final Matrix m0;
	/** Scale matrix of the inverse-Wishart prior on a cluster's covariance (its expected value) */
	public Matrix Lambda0;
	/** Pseudo-count of the prior on a cluster's centre */
	private final double kappa0;
	/** Degrees of freedom of the prior on a cluster's covariance */
	private final double nu0;
	
	/**
	 * Build priors for the given points
	 * @param points points to be clustered, null entries are ignored (at least one must be set)
	 * @param variance expected variance of a cluster along each axis
	 */
	public ClusteringPriors(List<Vec> points, double variance) {
		int d = 0;
		int n = 0;
		double[] mean = null;
		for (Vec point : points) {
			if (point != null) {
				// The dimension comes from the first non-null point; later points are read only up
				// to that many coordinates.
				if (mean == null) {
					d = point.size();
					mean = new double[d];
				}
				for (int i = 0; i < d; i++) {
					mean[i] += point.val(i);
				}
				n++;
			}
		}
		for (int i = 0; i < d; i++) {
			// n is at least 1 whenever a point is set.
			mean[i] /= n;
		}
		// A d x 1 column, as Jama packs the array by columns.
		m0 = new Matrix(mean, d);
		// E[covariance] = Lambda0/(nu0-d-1) = Lambda0, the weakest prior with a finite mean
		nu0 = d + 2;
		Lambda0 = Matrix.identity(d, d).times(variance);
		// the prior on a cluster's centre has a unit variance: data is scaled to about -1..1
		kappa0 = variance;
	}
	
	/** Dirichlet process concentration: the prior odds of joining two single points */
	public double getAlpha() {
		return ALPHA;
	}
	
	/**
	 * @param point single point
	 * @return natural logarithm of the marginal likelihood of the point forming a cluster
	 */
	public double PDH1(Vec point) {
		Matrix x = new Matrix(point.size(), 1);
		for (int i = 0; i < point.size(); i++) {
			x.set(i, 0, point.val(i));
		}
		// A single point has zero scatter about its own mean.
		return PDH1(1, x, new Matrix(point.size(), point.size()));
	}
	
	/**
	 * @param node cluster
	 * @return natural logarithm of the marginal likelihood of all points of the node forming one
	 * cluster
	 */
	public double PDH1(BayesClusterNode node) {
		Vec mean = node.meanPt();
		Matrix x = new Matrix(mean.size(), 1);
		for (int i = 0; i < mean.size(); i++) {
			x.set(i, 0, mean.val(i));
		}
		return PDH1(node.size(), x, node.covariance().times(node.size()));
	}
	
	/**
	 * Log marginal likelihood of n Gaussian points under the normal-inverse-Wishart prior
	 * @param n number of points
	 * @param mean mean of the points (column)
	 * @param scatter sum of the outer products of the points' deviations from their mean
	 */
	private double PDH1(int n, Matrix mean, Matrix scatter) {
		int d = mean.getRowDimension();
		double kappaN = kappa0 + n;
		double nuN = nu0 + n;
		Matrix dm = mean.minus(m0);
		Matrix lambdaN = Lambda0.plus(scatter).plus(dm.times(dm.transpose()).times(kappa0 * n / kappaN));
		// variance must be positive: Lambda0.det() is variance^d, and its log is otherwise
		// -Infinity or NaN.
		double ln = -n * d / 2.0 * Math.log(Math.PI)
				+ nu0 / 2.0 * Math.log(Lambda0.det()) - nuN / 2.0 * Math.log(lambdaN.det())
				+ d / 2.0 * Math.log(kappa0 / kappaN);
		for (int j = 0; j < d; j++) {
			// Ratio of the multivariate Gamma functions of nuN/2 and nu0/2; their pi factors
			// cancel.
			ln += SpecialFunctions.logGamma((nuN - j) / 2.0) - SpecialFunctions.logGamma((nu0 - j) / 2.0);
		}
		return ln;
	}
}
