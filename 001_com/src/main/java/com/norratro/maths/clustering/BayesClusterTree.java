package com.norratro.maths.clustering;

import Jama.EigenvalueDecomposition;
import Jama.Matrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Bayesian hierarchical clustering (Heller and Ghahramani): starts from one cluster per point
 * and joins, step by step, the pair of clusters with the highest posterior probability of
 * belonging together.
 * @ingroup tng
 */
public class BayesClusterTree {
	/** Expected variance of a cluster along each axis, when none is given */
	private static final double DEFAULT_VARIANCE = 0.01;
	
	/** Semi-axes of displayable ellipses, in standard deviations */
	private static final double ELLIPSE_STDS = 2.0;
	
	/** Current clusters, at the index of their first point; null where there is none */
	public List<BayesClusterNode> clusters = new ArrayList<BayesClusterNode>();
	
	/** Cluster index of each point (-1 for a null point) after each step, latest first */
	public List<int[]> classifier = new ArrayList<int[]>();
	
	/** Ellipses of the clusters (by index in clusters), see calculateDisplayableEllipses */
	public Ellipse[] displayableEllipse = new Ellipse[0];
	
	/** Priors of the clustering */
	public ClusteringPriors priors;
	
	/** Joined pairs of clusters already scored, by indices in clusters */
	private BayesClusterNode[][] candidates;
	
	/** Build empty tree */
	public BayesClusterTree() {
	}
	
	/** Build tree with one cluster per point */
	public BayesClusterTree(List<Vec> points) {
		resetAll(points);
	}
	
	/**
	 * Start again with one cluster per point, with the default prior variance
	 * @param points points, null entries stay out of the clustering
	 * @return false if there is no point to cluster
	 */
	public boolean resetAll(List<Vec> points) {
		return resetAll(points, DEFAULT_VARIANCE);
	}
	
	/**
	 * Start again with one cluster per point
	 * @param points points, null entries stay out of the clustering
	 * @param variance expected variance of a cluster along each axis
	 * @return false if there is no point to cluster
	 */
	public boolean resetAll(List<Vec> points, double variance) {
		clusters = new ArrayList<BayesClusterNode>();
		classifier = new ArrayList<int[]>();
		displayableEllipse = new Ellipse[0];
		// An empty list also ends here, as its count of nulls equals its size of 0.
		if (points == null || points.size() == Collections.frequency(points, null)) {
			priors = null;
			candidates = new BayesClusterNode[0][0];
			return false;
		}
		// The priors come first because every leaf is built with them.
		priors = new ClusteringPriors(points, variance);
		for (int i = 0; i < points.size(); i++) {
			Vec point = points.get(i);
			// Null points keep their slot, so slot i always holds the cluster first made for point
			// i.
			clusters.add(point == null ? null : new BayesClusterNode(point, priors, points.size(), i));
		}
		// Only entries [i][j] with i < j are ever filled.
		candidates = new BayesClusterNode[points.size()][points.size()];
		// Records the starting state, one cluster per point, as the first classifier entry.
		classify();
		return true;
	}
	
	/** Number of points (and of slots in clusters) */
	public int size() {
		return clusters.size();
	}
	
	/** Number of slots in clusters, null ones included */
	public int nClusters() {
		return clusters.size();
	}
	
	/** Number of clusters */
	public int nNonNullClusters() {
		return clusters.size() - Collections.frequency(clusters, null);
	}
	
	/** Number of clusters of one point */
	public int nSingularClusters() {
		int n = 0;
		for (BayesClusterNode node : clusters) {
			if (node != null && node.size() == 1) {
				n++;
			}
		}
		return n;
	}
	
	/** Whether two clusters are left to join */
	public boolean canCluster() {
		return nNonNullClusters() > 1;
	}
	
	/**
	 * Cluster index of a point
	 * @param pointIndex index of the point
	 * @return index among the non-null clusters, in their order, or -1 for a null point
	 */
	public int classifier(int pointIndex) {
		// Entry 0 is the latest, since classify inserts at the front; with no point to cluster the
		// list is empty and this throws.
		return classifier.get(0)[pointIndex];
	}
	
	/** @see #cluster(double, List, boolean) */
	public ClusterInfo cluster(double minP) {
		return cluster(minP, new ArrayList<ClusteringOverseer>(), false);
	}
	
	/** @see #cluster(double, List, boolean) */
	public ClusterInfo cluster(double minP, boolean neighboursOnly) {
		return cluster(minP, new ArrayList<ClusteringOverseer>(), neighboursOnly);
	}
	
	/** @see #cluster(double, List, boolean) */
	public ClusterInfo cluster(double minP, ClusteringOverseer overseer) {
		return cluster(minP, Collections.singletonList(overseer), false);
	}
	
	/** @see #cluster(double, List, boolean) */
	public ClusterInfo cluster(double minP, ClusteringOverseer overseer, boolean neighboursOnly) {
		return cluster(minP, Collections.singletonList(overseer), neighboursOnly);
	}
	
	/** @see #cluster(double, List, boolean) */
	public ClusterInfo cluster(double minP, List<ClusteringOverseer> overseers) {
		return cluster(minP, overseers, false);
	}
	
	/**
	 * One clustering step: joins the pair of clusters that some overseer makes mandatory, or else
	 * the pair with the highest probability of belonging together if that reaches minP. Pairs
	 * that an overseer does not allow are left out.
	 * @param minP least probability for a join that is not mandatory
	 * @param overseers overseers of the join
	 * @param neighboursOnly only join clusters next to each other in the order of the points
	 * (the clusters of sorted one dimensional points then stay runs)
	 * @return probability of the best pair (1 if mandatory, 0 if there is none)
	 */
	public ClusterInfo cluster(double minP, List<ClusteringOverseer> overseers, boolean neighboursOnly) {
		int bestI = -1, bestJ = -1;
		boolean bestMandatory = false;
		for (int i = 0; i < clusters.size(); i++) {
			if (clusters.get(i) == null) continue;
			for (int j = i + 1; j < clusters.size(); j++) {
				if (clusters.get(j) == null) continue;
				if (allowed(overseers, i, j)) {
					boolean mandatory = mandatory(overseers, i, j);
					// A mandatory pair beats any merely allowed one; between pairs of equal
					// standing the higher rk wins, and on a tie the first pair found stays.
					if (bestI < 0 || (mandatory && !bestMandatory)
							|| (mandatory == bestMandatory && candidate(i, j).rk > candidate(bestI, bestJ).rk)) {
						bestI = i;
						bestJ = j;
						bestMandatory = mandatory;
					}
				}
				// Stops after the first non-null slot past i, allowed or not, so each cluster is
				// only weighed against the next one.
				if (neighboursOnly) break;
			}
		}
		// No pair is allowed: nothing is joined and 0 is reported.
		if (bestI < 0) {
			return new ClusterInfo(0);
		}
		// A mandatory join reports 1, so it passes any minP up to 1.
		double p = bestMandatory ? 1 : candidate(bestI, bestJ).rk;
		// A pair below minP stays scored in candidates, so the next call reuses it.
		if (p >= minP) {
			join(bestI, bestJ, candidate(bestI, bestJ));
		}
		return new ClusterInfo(p);
	}
	
	/**
	 * Join two clusters whatever their probability
	 * @param i index of a cluster
	 * @param j index of another cluster
	 */
	public void forceJoinClusters(int i, int j) {
		// candidates and join expect the lower index first; both slots must hold clusters.
		join(Math.min(i, j), Math.max(i, j), candidate(Math.min(i, j), Math.max(i, j)));
	}
	
	/**
	 * Calculate displayableEllipse: for each cluster, the ellipse of its first two coordinates
	 * at ELLIPSE_STDS standard deviations around their mean (null for null clusters).
	 * Reads the current points of the leaves.
	 */
	public void calculateDisplayableEllipses() {
		displayableEllipse = new Ellipse[clusters.size()];
		for (int c = 0; c < clusters.size(); c++) {
			BayesClusterNode node = clusters.get(c);
			if (node == null) continue;
			int n = node.size();
			double mx = 0, my = 0;
			for (int k = 0; k < n; k++) {
				mx += node.get(k).x() / n;
				my += node.get(k).y() / n;
			}
			Matrix cov = new Matrix(2, 2);
			for (int k = 0; k < n; k++) {
				double dx = node.get(k).x() - mx, dy = node.get(k).y() - my;
				// Population covariance (divided by n), so a single point gives a zero matrix and
				// an ellipse with zero axes.
				cov.set(0, 0, cov.get(0, 0) + dx * dx / n);
				cov.set(0, 1, cov.get(0, 1) + dx * dy / n);
				cov.set(1, 1, cov.get(1, 1) + dy * dy / n);
			}
			// Mirroring the off-diagonal term makes the matrix symmetric, so its eigenvalues are
			// real and its eigenvectors orthogonal.
			cov.set(1, 0, cov.get(0, 1));
			EigenvalueDecomposition e = cov.eig();
			Vec[] axes = new Vec[2];
			for (int a = 0; a < 2; a++) {
				// Rounding can leave an eigenvalue slightly below 0; clamping keeps sqrt from
				// giving NaN. Example: eigenvalue 0.25 gives a semi-axis of 2 * 0.5 = 1.
				double length = ELLIPSE_STDS * Math.sqrt(Math.max(0, e.getRealEigenvalues()[a]));
				axes[a] = Vecs.xy(e.getV().get(0, a) * length, e.getV().get(1, a) * length);
			}
			Ellipse ellipse = new Ellipse();
			ellipse.setCenter(Vecs.xy(mx, my));
			ellipse.setAxes(axes[0], axes[1]);
			displayableEllipse[c] = ellipse;
		}
	}
	
	/** Whether every overseer allows the join of clusters i and j */
	private boolean allowed(List<ClusteringOverseer> overseers, int i, int j) {
		for (ClusteringOverseer overseer : overseers) {
			if (!overseer.clusteringAllowed(clusters.get(i), clusters.get(j))) return false;
		}
		return true;
	}
	
	/** Whether some overseer makes the join of clusters i and j mandatory */
	private boolean mandatory(List<ClusteringOverseer> overseers, int i, int j) {
		for (ClusteringOverseer overseer : overseers) {
			if (overseer.clusteringMandatory(clusters.get(i), clusters.get(j))) return true;
		}
		return false;
	}
	
	/** Node joining clusters i < j, scored: ds, ps (prior probability), PDT, rk (posterior) */
	private BayesClusterNode candidate(int i, int j) {
		// Scores are cached until join clears the rows and columns of the joined slots.
		if (candidates[i][j] == null) {
			BayesClusterNode left = clusters.get(i), right = clusters.get(j);
			BayesClusterNode node = new BayesClusterNode(left, right);
			// the priors are public and may have been changed since resetAll made the leaves
			for (BayesClusterNode leaf : new BayesClusterNode[] {left, right}) {
				if (leaf.point() != null) leaf.PDT = priors.PDH1(leaf.point());
			}
			// ds = d/Gamma(n) with d = alpha*Gamma(n) + d_left*d_right, so ps = alpha/ds
			double lnGammas = SpecialFunctions.logGamma(left.size()) + SpecialFunctions.logGamma(right.size())
					- SpecialFunctions.logGamma(node.size());
			// Example: two clusters of 2 points give Gamma(2) * Gamma(2) / Gamma(4) = 1 * 1 / 6,
			// so split = ds_left * ds_right / 6.
			double split = left.ds * right.ds * Math.exp(lnGammas);
			node.ds = priors.getAlpha() + split;
			node.ps = priors.getAlpha() / node.ds;
			// PDT is the log likelihood of the node's points under all its subtrees; 1-ps = split/ds
			// keeps its precision when ps is near 1
			double lnH1 = Math.log(node.ps) + priors.PDH1(node);
			double lnH2 = Math.log(split / node.ds) + left.PDT + right.PDT;
			// Subtracting the larger log before exp avoids overflow and underflow; the result is
			// ln(exp(lnH1) + exp(lnH2)).
			double max = Math.max(lnH1, lnH2);
			node.PDT = max + Math.log(Math.exp(lnH1 - max) + Math.exp(lnH2 - max));
			// points that are not numbers give a join no support, yet a forced join (minP 0) still takes place
			node.rk = Double.isNaN(lnH1 - node.PDT) ? 0 : Math.exp(lnH1 - node.PDT);
			candidates[i][j] = node;
		}
		return candidates[i][j];
	}
	
	/** Replace clusters i < j by their join at i */
	private void join(int i, int j, BayesClusterNode node) {
		// The join takes the lower slot, so clusters stay at the index of their first point and
		// slot j becomes empty.
		clusters.set(i, node);
		clusters.set(j, null);
		for (int k = 0; k < clusters.size(); k++) {
			// Only pairs touching i or j are stale; scores between other clusters stay valid.
			candidates[i][k] = candidates[k][i] = candidates[j][k] = candidates[k][j] = null;
		}
		// Every join adds one classifier entry.
		classify();
	}
	
	/** Add the current cluster index of each point to classifier */
	private void classify() {
		int[] classes = new int[clusters.size()];
		Arrays.fill(classes, -1);
		int c = 0;
		for (BayesClusterNode node : clusters) {
			if (node != null) {
				for (int k = 0; k < node.size(); k++) {
					// Indices count only non-null clusters in slot order, so a join renumbers
					// every cluster after slot j down by one.
					classes[node.getLeaf(k).pointIndex()] = c;
				}
				c++;
			}
		}
		classifier.add(0, classes);
	}
}
