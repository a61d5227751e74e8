/*
 * Builds BayesClusterTree on small 2D and 1D point sets and checks how many clusters remain and
 * which points share a classifier.
 */
package com.norratro.maths.clustering;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class BayesClusterTreeTest {

	/** Points around (x, y), spread by at most 0.05 */
	private static List<Vec> group(double x, double y) {
		List<Vec> points = new ArrayList<Vec>();
		// Each point takes its x offset from d[i] and its y offset from d[i + 2], so the six
		// points differ and stay within 0.05 of the centre.
		double[] d = {0, 0.03, -0.02, 0.05, -0.04, 0.01};
		for (int i = 0; i < d.length; i++) {
			points.add(Vecs.xy(x + d[i], y + d[(i + 2) % d.length]));
		}
		return points;
	}

	/** Joins while the best join has a probability of at least 0.5, as the analyses do */
	private static BayesClusterTree cluster(List<Vec> points, ClusteringOverseer overseer) {
		BayesClusterTree tree = new BayesClusterTree(points);
		while (tree.canCluster()) {
			// The loop stops at the first join whose p is under 0.5, or when canCluster reports
			// that nothing is left to join.
			if (tree.cluster(0.5, overseer).p < 0.5) break;
		}
		return tree;
	}

	@Test
	void twoSeparatedGroupsMakeTwoClusters() {
		List<Vec> points = group(-0.6, -0.5);
		points.addAll(group(0.6, 0.5));
		BayesClusterTree tree = cluster(points, new DefaultClusteringOverseer());
		assertEquals(2, tree.nNonNullClusters());
		// Points 0 to 5 come from the first group and 6 to 11 from the second, so each point
		// shares the classifier of its group's first point.
		for (int i = 0; i < 6; i++) {
			assertEquals(tree.classifier(0), tree.classifier(i));
			assertEquals(tree.classifier(6), tree.classifier(6 + i));
		}
		assertNotEquals(tree.classifier(0), tree.classifier(6));
	}

	@Test
	void oneTightGroupMakesOneCluster() {
		assertEquals(1, cluster(group(0.1, 0.2), new DefaultClusteringOverseer()).nNonNullClusters());
	}

	@Test
	void singularOverseerKeepsAPointApart() {
		// Point 3 is kept apart, so the single tight group ends as two clusters, one of them
		// singular.
		BayesClusterTree tree = cluster(group(0.1, 0.2), new SingularClusteringOverseer(Arrays.asList(3)));
		assertEquals(2, tree.nNonNullClusters());
		assertEquals(1, tree.nSingularClusters());
		assertNotEquals(tree.classifier(0), tree.classifier(3));
	}

	@Test
	void neighboursOnlyKeepsSortedPointsInRuns() {
		// 1D as the endpoint calling: forced down to two clusters, each is a run of the sorted points
		List<Vec> points = new ArrayList<Vec>();
		for (double x : new double[] {0.0, 0.02, 0.05, 0.7, 0.72, 0.75, 1.5, 1.52}) {
			points.add(Vecs.vec(x));
		}
		BayesClusterTree tree = new BayesClusterTree(points);
		while (tree.nNonNullClusters() > 2) {
			// The threshold of 0.0 keeps joining until only two clusters are left.
			tree.cluster(0.0, true);
		}
		int changes = 0;
		for (int i = 1; i < points.size(); i++) {
			if (tree.classifier(i) != tree.classifier(i - 1)) changes++;
		}
		// If both clusters are runs of the sorted x values, the classifier changes exactly once
		// along the eight points.
		assertEquals(1, changes);
	}
}
