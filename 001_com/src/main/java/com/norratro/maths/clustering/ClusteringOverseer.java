package com.norratro.maths.clustering;

/**
 * Oversees a BayesClusterTree: may forbid or demand the join of two clusters,
 * whatever their Bayesian merge probability
 * @ingroup tng
 */
public interface ClusteringOverseer {
	/** 
	 * Whether the two nodes may be joined
	 * @param n1 first node
	 * @param n2 second node
	 * @return false to keep the nodes apart
	 */
	public boolean clusteringAllowed(BayesClusterNode n1, BayesClusterNode n2);
	
	/** 
	 * Whether the two nodes must be joined (before any join that is only allowed)
	 * @param n1 first node
	 * @param n2 second node
	 * @return true to join the nodes whatever their merge probability
	 */
	public boolean clusteringMandatory(BayesClusterNode n1, BayesClusterNode n2);
	
	/** Name of the overseer */
	public String overseerName();
}
