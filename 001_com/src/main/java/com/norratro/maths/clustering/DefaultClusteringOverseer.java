package com.norratro.maths.clustering;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of overseer.
 * Controls clusterization using "forced clusters"
 * @ingroup tng
 */
public class DefaultClusteringOverseer implements ClusteringOverseer {
	/** Clusters to be kept intact */
	public List<int[]> forceClusters = new ArrayList<int[]>();
	
	/** Overseer behaviour */
	public DefaultOverseerBehaviour behaviour = DefaultOverseerBehaviour.DEFAULT;
	
	/** Build overseer with no forced clusters set */
	public DefaultClusteringOverseer() {		
	}
	
	/** Build overseer with forced clusters from preferred tree */
	public DefaultClusteringOverseer(BayesClusterTree tree) {
		// Every non-null node of the tree becomes one forced cluster holding the point indices of
		// its leaves; null entries are skipped.
		for (int i=0;i<tree.clusters.size();i++) {
			BayesClusterNode node = tree.clusters.get(i);
			if (node!=null) {
				int[] indices = new int[node.size()];
				for (int j=0;j<node.size();j++) {
					indices[j] = node.getLeaf(j).pointIndex();
				}
				addForcedCluster(indices);
			}
		}
	}
	
	/** 
	 * Add points that need to be clustered together 
	 * @param indices indices of the points
	 */
	public void addForcedCluster(int[] indices) {
		// The array is stored as given, so later changes to it by the caller alter the forced
		// cluster.
		forceClusters.add(indices);
	}
	
	//implement
	@Override
	public boolean clusteringAllowed(BayesClusterNode n1, BayesClusterNode n2) {
		// JOIN_ONLY skips the forced-cluster search entirely, so different forced clusters may
		// still merge.
		if (behaviour==DefaultOverseerBehaviour.JOIN_ONLY) return true;//if we are going to join only, clustering is always allowed
		
		// Only the first forced cluster (lowest list index) containing any point of n1 is taken,
		// even when n1 spans several clusters.
		int cluster1 = -1;
		find_cycle:
		for (int j=0;j<forceClusters.size();j++) {
			int[] indices = forceClusters.get(j);
			for (int i=0;i<n1.size();i++) {
				int pointIndex = n1.getLeaf(i).pointIndex();
				for (int k=0;k<indices.length;k++) {
					if (indices[k]==pointIndex) {
						cluster1 = j;
						break find_cycle;
					}
				}
			}
		}
		
		int cluster2 = -1;
		find_cycle:
		for (int j=0;j<forceClusters.size();j++) {
			int[] indices = forceClusters.get(j);
			for (int i=0;i<n2.size();i++) {
				int pointIndex = n2.getLeaf(i).pointIndex();
				for (int k=0;k<indices.length;k++) {
					if (indices[k]==pointIndex) {
						cluster2 = j;
						break find_cycle;
					}
				}
			}
		}
		
		// -1 means no forced cluster holds a point of that node, so it is free to join either way.
		if (cluster1>=0 && cluster2>=0) return cluster1==cluster2;//both nodes belong to forced clusters, allowed only if it is the same one
		else return true;//if one of the nodes is not in any forced cluster, they can be clustered as they are independent
	}

	//implement
	@Override
	public boolean clusteringMandatory(BayesClusterNode n1, BayesClusterNode n2) {
		// SPLIT_ONLY still lets clusteringAllowed keep different forced clusters apart.
		if (behaviour==DefaultOverseerBehaviour.SPLIT_ONLY) return false;//if we are going to split only, clustering is never mandatory
		
		// Mandatory as soon as one forced cluster has points from both nodes; with no forced
		// clusters this always returns false.
		for (int[] indices : forceClusters) {
			boolean cluster1 = false;
			find_cycle:
			for (int i=0;i<n1.size();i++) {
				int pointIndex = n1.getLeaf(i).pointIndex();
				for (int k=0;k<indices.length;k++) {
					if (indices[k]==pointIndex) {
						cluster1 = true;
						break find_cycle;
					}
				}
			}
			
			boolean cluster2 = false;
			find_cycle:
			for (int i=0;i<n2.size();i++) {
				int pointIndex = n2.getLeaf(i).pointIndex();
				for (int k=0;k<indices.length;k++) {
					if (indices[k]==pointIndex) {
						cluster2 = true;
						break find_cycle;
					}
				}
			}
			
			if (cluster1 && cluster2) return true;//both nodes have points in this forced cluster
		}
	
		return false;
	}

	//implement
	@Override
	public String overseerName() {
		return "Default clustering overseer";
	}
}
