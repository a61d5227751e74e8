package com.norratro.maths.clustering;

/**
 * Outcome of one clustering step of a BayesClusterTree
 * @ingroup tng
 */
public class ClusterInfo {
	/** 
	 * Posterior probability that the best pair of clusters belongs together (1 for a mandatory
	 * join, 0 when no pair may be joined); the pair was joined only if this reached the asked minimum
	 */
	public double p;
	
	/** Build cluster info */
	public ClusterInfo(double p) {
		this.p = p;
	}
}
