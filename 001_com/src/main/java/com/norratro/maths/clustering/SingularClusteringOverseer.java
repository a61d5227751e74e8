package com.norratro.maths.clustering;

import java.util.List;

/**
 * Overseer that never allows nodes containing listed points to be joined with any other cluster
 * @ingroup tng
 */
public class SingularClusteringOverseer implements ClusteringOverseer {
	/** Point indices to be kept singular */
	public List<Integer> singularClusters;
	
	/** Build singular clustering overseer */
	public SingularClusteringOverseer(List<Integer> singularClusters) {
		this.singularClusters = singularClusters;
	}
	
	//implement
	@Override
	public boolean clusteringAllowed(BayesClusterNode n1, BayesClusterNode n2) {
		// A null or empty list never forbids a merge.
		if (singularClusters==null) return true;
		if (singularClusters.size()==0) return true;
		
		// A node holding any listed point cannot merge with anything, whichever side it is on.
		for (int i=0;i<n1.size();i++) {
			int index1 = n1.getLeaf(i).pointIndex();
			
			// contains boxes the int, so a match compares by Integer value, not by list position.
			if (singularClusters.contains(index1)) return false;//if point index is one of singular clusters
		}
		
		for (int i=0;i<n2.size();i++) {
			int index1 = n2.getLeaf(i).pointIndex();
			
			if (singularClusters.contains(index1)) return false;
		}
		
		return true;
	}

	//implement
	@Override
	public boolean clusteringMandatory(BayesClusterNode n1, BayesClusterNode n2) {
		return false;
	}

	//implement
	@Override
	public String overseerName() {
		return "Keeps certain clusters singular";
	}
}
