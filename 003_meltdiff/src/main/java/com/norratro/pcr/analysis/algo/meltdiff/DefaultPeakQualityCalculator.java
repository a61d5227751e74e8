/*
 * Scores how well a set of smoothing segments reproduces the least-squares curve, which is the
 * last entry of smoothedCurves. weightingFunction must run first. It splits that curve among the
 * root's child modes and fits a GaussConstantEstimation to each part. It turns each fit into a
 * symmetric weight profile, records base amplitudes and estimates a noise level by clustering
 * normalised peak heights, caching all of this in the instance. score then stitches a curve from
 * the smoothed curves, blending between neighbouring smoothing levels across each segment, and
 * returns its squared weighted correlation with the least-squares curve.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import com.norratro.maths.clustering.BayesClusterTree;
import com.norratro.maths.clustering.ClusterInfo;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class DefaultPeakQualityCalculator implements PeakQualityCalculator {
	
	/**
	 * Per-point weights from the first weightingFunction call. Later calls return this list
	 * unchanged, even for different arguments.
	 */
	private List cachedWeights = null;
	
	/**
	 * Reads the fitted base level at point i. This list is filled only when the root has child
	 * modes.
	 */
	@Override
	public double getMinimumAmplitude(int i) {
		return ((Vec)(this.minAmplitudes.get(i))).y();
	}
	
	private List minAmplitudes;
	
	@Override
	public double getNoiseLevel(int i) {
		return noiseLevel;
	}
	
	private double noiseLevel = 0;
	
	/**
	 * The returned instance has its weights, base amplitudes and noise level computed. This
	 * instance is not modified.
	 */
	@Override
	public PeakQualityCalculator create(ModeTreeNode root,
			double[] baseline, List smoothedCurves, boolean[] peaks) {
		PeakQualityCalculator result = new DefaultPeakQualityCalculator();
		result.weightingFunction(root, smoothedCurves);
		return result;
	}
	
	/**
	 * Starts from the first curve, then copies each segment's index range [lowerBound, upperBound)
	 * from the curve at its smoothing index. Later segments overwrite earlier ones where ranges
	 * overlap.
	 */
	public static List makeSmoothCurve(List smoothedCurves, List peaks) {
		List result = new ArrayList((List) smoothedCurves.get(0));
		
		for (int j = 0; j < peaks.size(); j++) {
		
			SmoothingSegment pk = (SmoothingSegment) peaks.get(j);
			
			List curve = (List) smoothedCurves.get(pk.smoothingIndex());
			
			for (int ind = pk.lowerBound; ind < pk.upperBound; ind++) {
				result.set(ind, curve.get(ind));

			}
		}
		return result;
	}
	
	public GaussConstantEstimation weightingFunction(List curve) {
		GaussConstantEstimation answer;
		answer = GaussConstantEstimation.estimate(curve);
		return answer;
	}
	
	/**
	 * Symmetric profile centered between the fitted flanks, with zero bases. Example: breakX 50,
	 * leftWidth 4, rightWidth 10 gives middle (46 + 60)/2 = 53, both widths 10, and both
	 * amplitudes the mean of the two.
	 */
	public GaussConstantEstimation makeWeightingFunction(GaussConstantEstimation GCE) {
		GaussConstantEstimation answer = new GaussConstantEstimation();
		double middle;
		middle = (GCE.breakX - GCE.leftWidth + (GCE.breakX + GCE.rightWidth)) / 2;
		answer.leftBase = 0;
		answer.rightBase = 0;
		answer.tailLevel = GCE.tailLevel;
		answer.slope = GCE.slope;
		answer.breakX = middle;
		double width;
		width = Math.max(GCE.leftWidth, GCE.rightWidth);
		answer.leftAmplitude = (GCE.leftAmplitude + GCE.rightAmplitude) / 2;
		answer.leftWidth = width;
		answer.rightAmplitude = (GCE.leftAmplitude + GCE.rightAmplitude) / 2;
		answer.rightWidth = width;
		return answer;
	}
	
	@Override
	public List weightingFunction(ModeTreeNode root, List smoothedCurves) {
		if (this.cachedWeights != null) {
			return this.cachedWeights;
		}
		double noise = 0;
		List leastSquaresCurve = (List) smoothedCurves.get(smoothedCurves.size() - 1);
		List answer = new ArrayList(leastSquaresCurve.size());
		this.minAmplitudes = new ArrayList(leastSquaresCurve.size());
		// With no child modes, every point gets weight 1 and the result is cached.
		if (root.children.size() <= 0) {
			for (int i = 0; i < leastSquaresCurve.size(); i++) {
			answer.add(Vecs.xy(((Vec) leastSquaresCurve.get(i)).x(), 1));
			}
			this.cachedWeights = answer;
			return answer;
		}
		// Each child gets the indices between the midpoints to its neighbours' maxima, with the
		// first starting at 0 and the last ending at the curve size. Example: maxima 20, 50, 90
		// and size 120 give [0,35), [35,70), [70,120). Children must be ordered by maximum
		// position.
		for (int j = 0; j < root.children.size(); j++) {
			int lowerBound, upperBound;
			
			lowerBound = ((ModeTreeNode) root.children.get(j)).maximum.position;
			upperBound = ((ModeTreeNode) root.children.get(j)).maximum.position;
			if (j == 0) {
				lowerBound = 0;
			}
			
			if (j > 0) {
				lowerBound = (lowerBound + ((ModeTreeNode) root.children.get(j - 1)).maximum.position) / 2;
			}
			if (j < root.children.size() - 1) {
				upperBound = (upperBound + ((ModeTreeNode) root.children.get(j + 1)).maximum.position) / 2;
				
			}
			if (j == root.children.size() - 1) {
				upperBound = leastSquaresCurve.size();
			}
			
			List fragment = leastSquaresCurve.subList(lowerBound, upperBound);
			GaussConstantEstimation GCE = this.weightingFunction(fragment);
			List modelOfTheFragment = GCE.evaluateModel(fragment);
			
			List listOfAllPeaks = new ArrayList();
			
			double maxPeak = Double.NEGATIVE_INFINITY;
			
			// Collects strict local maxima that rise above the fitted model, storing their heights
			// above it.
			for (int i = 1; i < fragment.size() - 1; i++) {
				Vec previous, current, next;
				previous = (Vec) fragment.get(i - 1);
				current = (Vec) fragment.get(i);
				next = (Vec) fragment.get(i + 1);
				if ((previous.y() < current.y()) && (next.y() < current.y())) {
					//It's a peak
					Vec inModel = (Vec) modelOfTheFragment.get(i);
					double relativeHeight = (current.y() - inModel.y());
					if (relativeHeight > 0) {
						listOfAllPeaks.add(Vecs.vec(new double[] {relativeHeight}));
						if (relativeHeight > maxPeak) {
							maxPeak = relativeHeight;
						}
					}
				}
			}
			
			// Dividing by the tallest height puts every stored height in (0, 1], with the tallest
			// equal to 1.
			for (int i = 0; i < listOfAllPeaks.size(); i++) {
				listOfAllPeaks.set(i, Vecs.vec(new double[] {((Vec)(listOfAllPeaks.get(i))).x() / maxPeak}));
			}
			
			BayesClusterTree bc;
			bc = new BayesClusterTree(listOfAllPeaks);
			bc.resetAll(listOfAllPeaks, 0.05);
			
			// Keeps merging while merges are possible, stopping at the first merge whose reported
			// p is below 0.5.
			while (bc.canCluster()) {
				ClusterInfo ci = bc.cluster(0.5);
				if (ci.p < 0.5) {
					break;
				}
			}
			
			if (bc.nNonNullClusters() > 1) {
				double leftmost[], rightmost[];
				leftmost = new double[bc.nNonNullClusters()];
				rightmost = new double[bc.nNonNullClusters()];
				for (int i = 0; i < leftmost.length; i++) {
					leftmost[i] = Double.NEGATIVE_INFINITY;
					rightmost[i] = Double.POSITIVE_INFINITY; 
				}
				// For each cluster, leftmost ends up holding the largest member value and
				// rightmost the smallest.
				for (int i = 0; i < listOfAllPeaks.size(); i++) {
					int cid;
					cid = bc.classifier(i);
					double val;
					val = ((Vec)(listOfAllPeaks.get(i))).x();
					if (val > leftmost[cid]) {
						leftmost[cid] = val;
					}
					if (val < rightmost[cid]) {
						rightmost[cid] = val;
					}
				}
				// The noise level falls midway between the first cluster with a positive maximum
				// and the smallest value of the cluster after it. It is infinite when that cluster
				// is the last one, or when only one cluster remains.
				for (int i = 0; i < leftmost.length; i++) {
					if (leftmost[i] > 0) { //Is not a noise cluster
						if (i == leftmost.length - 1) {
							noise = Double.POSITIVE_INFINITY;
							break;
						} else {
							noise = (leftmost[i] + rightmost[i+1])/2;
							break;
						}
					}
				}
			} else {
				noise = Double.POSITIVE_INFINITY;
			}
			
			// Fragments cover the curve without gaps, in order, so the weights and base amplitudes
			// line up index for index with the least-squares curve.
			answer.addAll(this.makeWeightingFunction(GCE).evaluateModel(fragment));
			this.minAmplitudes.addAll(GCE.evaluateBase(fragment));
		}

		// noise is reassigned for every child, so the stored level comes from the last fragment.
		System.out.println("Noise level determined : " + noise);
		
		this.cachedWeights = answer;
		this.noiseLevel = noise;
		return answer;
	}
	
	/**
	 * Weighted Pearson correlation of the y values of obj and truth, using the cached weights' y
	 * as weights. All three lists must be index-aligned, and weightingFunction must already have
	 * run.
	 */
	public double AmplitudeWeigtedCorrelation(List obj, List truth, ModeTreeNode root, List smoothedCurves) {
		List answer = this.cachedWeights;
		double objx, objy, allw;
		
		objx = 0;
		objy = 0;
		allw = 0;
		
		for (int i = 0; i < obj.size(); i++) {
			double x, yo, yt, w;
			x = ((Vec) obj.get(i)).x();
			yo = ((Vec) obj.get(i)).y();
			yt = ((Vec) truth.get(i)).y();
			w = ((Vec) answer.get(i)).y();
			objx += w * yo;
			objy += w * yt;
			allw += w;
		}
		
		objx /= allw;
		objy /= allw;
		double sigx, sigy, rho;
		sigx = 0;
		sigy = 0;
		rho = 0;
		for (int i = 0; i < obj.size(); i++) {
			double x, yo, yt, w;
			x = ((Vec) obj.get(i)).x();
			yo = ((Vec) obj.get(i)).y();
			yt = ((Vec) truth.get(i)).y();
			w = ((Vec) answer.get(i)).y();
			sigx += w * (yo - objx) * (yo - objx);
			rho += w * (yo - objx) * (yt - objy);
			sigy += w * (yt - objy) * (yt - objy);
		}
		rho /= allw;
		
		// The weighted covariance divided by the product of the weighted standard deviations, in
		// the range [-1, 1].
		return rho/Math.sqrt((sigx/allw)*(sigy/allw));
		
	}
	
	/**
	 * Points outside every segment keep the first curve's values.
	 */
	@Override
	public double score(ModeTreeNode root, double[] baseline,
			List smoothedCurves, List peaks, boolean[] isPeak) {
		
		List leastSquaresCurve = (List) smoothedCurves.get(smoothedCurves.size() - 1);
		
		List smoothedCurve = peaks;
		List finalCurve = smoothedCurves;
		
		List result = new ArrayList((List) finalCurve.get(0));
		
		for (int j = 0; j < smoothedCurve.size(); j++) {
			int lowerBound, middle, upperBound;
			SmoothingSegment pk = (SmoothingSegment) smoothedCurve.get(j);
			middle = pk.smoothingIndex();
			lowerBound = pk.smoothingIndex();
			upperBound = pk.smoothingIndex();
			
			// The curves at the segment's ends are the higher smoothing index of this segment and
			// its neighbour on that side.
			if (j > 0) {
				lowerBound = Math.max(lowerBound, 
						((SmoothingSegment) smoothedCurve.get(j - 1)).smoothingIndex());
			}
			if (j < smoothedCurve.size() - 1) {
				upperBound = Math.max(upperBound, 
						((SmoothingSegment) smoothedCurve.get(j + 1)).smoothingIndex());
			}
			
			List dd = (List) finalCurve.get(lowerBound);
			List dm = (List) finalCurve.get(middle);
			List du = (List) finalCurve.get(upperBound);
			
			for (int ind = pk.lowerBound; ind < pk.upperBound; ind++) {
				Vec l = (Vec) dd.get(ind);
				Vec m = (Vec) dm.get(ind);
				Vec r = (Vec) du.get(ind);
				double relativePosition;
				// Runs from 0 to just under 2 across the segment. The first half blends from the
				// left curve into the middle one with the smoothstep 3r² - 2r³, and the second
				// half blends from the middle curve into the right one. Example: range 10..20 at
				// index 12 gives r = 0.4, middle weight 0.352 and left weight 0.648.
				relativePosition = 2.00 * (ind - pk.lowerBound) / (pk.upperBound - pk.lowerBound);
				double leftIntensity, middleIntensity, rightIntensity;
				leftIntensity = 0;
				rightIntensity = 0;
				middleIntensity = 0;
				
				if (relativePosition < 1) {
					middleIntensity = -(relativePosition*relativePosition*(2 * relativePosition - 3));
					leftIntensity = 1 - middleIntensity;
				} else {
					relativePosition--;
					rightIntensity = -(relativePosition*relativePosition*(2 * relativePosition - 3));
					middleIntensity = 1 - rightIntensity;
				}
				
				
				
				result.set(ind, Vecs.xy(l.x(), leftIntensity * l.y() + middleIntensity * m.y() + rightIntensity * r.y()));
			}
		}
		
		
		// Squaring discards the correlation's sign.
		return Math.pow(this.AmplitudeWeigtedCorrelation(result, leastSquaresCurve, root, smoothedCurves), 2);
		
	}
	/**
	 * Scores a copy of the list in which p is replaced by a copy with reduced smoothing. Neither
	 * the caller's list nor p changes.
	 */
	@Override
	public double scoreAfterDecreaseSmoothing(ModeTreeNode root,
			double[] baseline, List smoothedCurves, List peaks,
			SmoothingSegment p, boolean[] isPeak) {
		int index = peaks.indexOf(p);
		List newPeaks = new ArrayList(peaks);
		SmoothingSegment plus = new SmoothingSegment(p);
		plus.decreaseSmoothing();
		newPeaks.set(index, plus);
		
		double result = this.score(root, baseline, smoothedCurves, newPeaks, isPeak);
		
		return result;
	}
	@Override
	public boolean isRealPeak(ModeTreeNode root, double[] baseline,
			List smoothedCurves, List peaks, SmoothingSegment p,
			boolean[] isPeak) {
		// Every segment is accepted as a peak.
		return true;
	}
	@Override
	public boolean isOK(ModeTreeNode root, double[] baseline,
			List smoothedCurves, List peaks, boolean[] isPeak) {
		double result = this.score(root, baseline, smoothedCurves, peaks, isPeak);
		// A score above 0.99 means a weighted correlation magnitude above about 0.995.
		if (result > 0.99) {
			return true;
		}
		return false;
	}
}
