package com.norratro.pcr.analysis.deconvolution;

import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.tornetro.util.Pair;
import org.tornetro.util.Target;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Implementation of Nelder-Mead optimization method. This class finds a
 * minimum of some function, starting from the origin.
 * It minimizes a {@link Minimizable} object.
 * 
 */
public class NelderMeadMinimizer {
	/**
	 * Finds a vector that minimizes the specified function.
	 * 
	 * @param minimizable the object which is to be minimized.
	 * @param iterations  number of iterations to run the optimization algorithm
	 * @param initialScale scale of the initial simplex
	 * @param listener the listener to notify about the progress
	 * @return the solution obtained
	 */
	public static Vec minimize(Minimizable minimizable,
			int iterations,
			double initialScale,
			DetailedAnalysisProgressListener listener) {
		return minimize(minimizable, iterations, initialScale, listener, null);
	}
	
	/**
	 * Finds a vector that minimizes the specified function.
	 * 
	 * @param minimizable the object which is to be minimized.
	 * @param iterations  number of iterations to run the optimization algorithm
	 * @param initialScale scale of the initial simplex
	 * @param listener the listener to notify about the progress
	 * @param minPutTarget target to receive the "best" point at each iteration
	 * @return the solution obtained
	 */
	public static Vec minimize(final Minimizable minimizable, 
			int iterations,
			double initialScale,
			DetailedAnalysisProgressListener listener,
			final Target<Pair<Vec, Double>> minPutTarget) {
		// Cache keyed by exact component values so each distinct point is costed once; the
		// comparator assumes all vectors share the dimension of the first argument.
		final Map<Vec, Double> costCache =
			new TreeMap<Vec, Double>(new Comparator<Vec>() {
			@Override
			public int compare(Vec a, Vec b) {
				for (int i = 0; i < a.size(); i++) {
					int cmp = Double.compare(a.val(i), b.val(i));
					if (cmp != 0) {
						return cmp;
					}
				}
				return 0;
			}
		});
		
		int n = minimizable.dimension();
		
		// Construct simplex
		List<Vec> initialPoints = new LinkedList<Vec>();
		// The origin is the first simplex point
		initialPoints.add(Vecs.vec(new double[n]));
		
		// Other simplex points are produced
		// by scaling the basis vectors by the initial scale.
		for(int i = 0; i < n; i++) {
			double[] basisVectorComponents = new double[n];
			basisVectorComponents[i] = initialScale;
			Vec basisVector = Vecs.vec(basisVectorComponents);
			
			initialPoints.add(basisVector);
		}
		
		// Comparator for sorting vectors by cost function value
		Comparator<Vec> costComparator = new Comparator<Vec>() {
			@Override
			public int compare(Vec a, Vec b) {
				// Costs are computed lazily during sorting, so after a sort every simplex vertex
				// has a cached cost and the later costCache.get calls cannot return null.
				Double ca = costCache.get(a);
				if (ca == null) {
					ca = minimizable.cost(a);
					costCache.put(a, ca);
				}

				Double cb = costCache.get(b);
				if (cb == null) {
					cb = minimizable.cost(b);
					costCache.put(b, cb);
				}
				
				return (Double.compare(ca, cb));
			}
		};
		
		// Run optimization and get the simplex at the end
		List<Vec> finalPoints = initialPoints;
		for(int iteration = 0; iteration < iterations; iteration++) {
			listener.progress(1.0 * iteration / iterations);
			
			// Simplex vectors will be sorted according to
			// the corresponding cost function values.
			Collections.sort(finalPoints, costComparator);
			
			// Find centroid of the simplex (center of the facet
			// which is opposite to the vertex [point] with the max cost)
			Vec vec = Vecs.vec(new double[n]);
			// Sums all vertices except the worst (last after sorting); with n+1 vertices the
			// divisor below is n, so dimension 0 divides by zero.
			for (int i = 0; i < finalPoints.size() - 1; i++) {
				vec = Vecs.add(vec, finalPoints.get(i));
			}
			Vec centroid = Vecs.scale(vec, 1.0 / (finalPoints.size() - 1));
			
			// PHASE 1: REFLECT.
			
			// Last point has the maximum cost
			Vec p_max = finalPoints.get(finalPoints.size() - 1);
			// Unboxing is safe only because the preceding sort cached every vertex; reading a
			// point that was not sorted would throw NullPointerException.
			double c_max = costCache.get(p_max);
			// second worst point:
			double c_max1 = costCache.get(finalPoints.get(finalPoints.size() - 2));
			
			Vec p_min = finalPoints.get(0);
			double c_min = costCache.get(p_min);
			
			if (minPutTarget != null) {
				minPutTarget.put(new Pair<Vec, Double>(p_min, c_min));
			}
			
			// Calculate reflected point
			final double alpha = 1.0;
			Vec p_reflected = Vecs.add(centroid,
					                   Vecs.scale(Vecs.subtract(centroid, p_max), alpha));
			// Trial points are costed directly and not cached; they enter the cache only when the
			// next sort compares them.
			double c_reflected = minimizable.cost(p_reflected);
			
			// Reflected point between best and second worst: replace the worst and skip expansion
			// and contraction.
			if ((c_min <= c_reflected) && (c_reflected < c_max1)) {
				// Reflection went good - accept new simplex
				finalPoints.set(finalPoints.size() - 1, p_reflected);
				continue;
			} else if (c_reflected < c_min) {
				// PHASE 2: extend the reflected point
				final double gamma = 2.0;
				// Expansion doubles the centroid-to-reflection step, e.g. centroid 1, reflected 2
				// gives extended 3.
				Vec p_extended = Vecs.add(centroid, 
						                  Vecs.scale(Vecs.subtract(p_reflected, centroid), gamma));
				
				double c_extended = minimizable.cost(p_extended);
				
				if (c_extended < c_reflected) {
					// Accept extended point
					finalPoints.set(finalPoints.size() - 1, p_extended);
				} else {
					// Stick to the reflected point
					finalPoints.set(finalPoints.size() - 1, p_reflected);
				}
			} else { // c_reflected >= c_max1
				// PHASE 3: contract
				if (c_reflected >= c_max1) {
					// Reflection beat the worst but not the second worst, so contract toward the
					// reflected side; otherwise contract between the centroid and the worst point.
					if (c_reflected < c_max) {
						// Outside contraction
						final double beta = 0.5;
					
						Vec p_contract = Vecs.add(centroid, 
									              Vecs.scale(Vecs.subtract(p_reflected, centroid), beta));
					
						double c_contract = minimizable.cost(p_contract);
							
						if (c_contract <= c_reflected) {
							// Accept contracted point
							finalPoints.set(finalPoints.size() - 1, p_contract);
							// A failed outside contraction falls through to the shrink step below.
							continue;
						}
					} else {
						// Inside contraction
						final double beta = 0.5;
						
						Vec p_contract = Vecs.add(centroid, 
					              Vecs.scale(Vecs.subtract(p_max, centroid), beta));
			
						double c_contract = minimizable.cost(p_contract);
						
						if (c_contract < c_max) {
							// Accept contracted point
							finalPoints.set(finalPoints.size() - 1, p_contract);
							continue;
						}
					}
				}
				
				// PHASE 4: shrink
				for (int i = 1; i < finalPoints.size(); i++) {
					// Every vertex but the best moves halfway toward it; the best vertex at index
					// 0 is kept.
					Vec p_shrunk = Vecs.add(p_min, 
								              Vecs.scale(Vecs.subtract(finalPoints.get(i), p_min), 0.5));
					finalPoints.set(i, p_shrunk);
				}
			}
		} // for iterations
		
		// Sort once more
		if (iterations > 0) {
			// Final sort so index 0 holds the lowest-cost vertex; with zero iterations the origin
			// is returned unsorted.
			Collections.sort(finalPoints, costComparator);
		}
		
		// Now return the best point of simplex.
		return finalPoints.get(0);
	}
}
