/*
 * Declares how peaks in a mode tree are judged. It offers a factory taking a tree, a range, curves
 * and bad-point flags, plus scoring and acceptance checks for a node over its span, both before
 * and after a SmoothingSegment lowers smoothing. It also declares a per-node curve weighting and
 * per-order minimum amplitude and noise levels.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.List;

import org.tornetro.vector.Vec;

public interface PeakQualityCalculator {
	
	public PeakQualityCalculator create(ModeTreeNode tree,double[] range,List<List<Vec>> allMeltingCurves,boolean[] badPoints);
	
	public double score(ModeTreeNode node,double[] span, List<List<Vec>> allMeltingCurves,List<List<Vec>> allMeltingCurvesInInterval, boolean badPoints[]);
	
	public double scoreAfterDecreaseSmoothing(ModeTreeNode currentNode,double[] spanOfCurrentNode, List<List<Vec>> allMeltingCurves,List<List<Vec>> allMeltingCurvesInInterval,SmoothingSegment segment,boolean badPoints[]);
	
	public boolean isOK(ModeTreeNode node,double[] span,List<List<Vec>> allMeltingCurves,List<List<Vec>> allMeltingCurvesInInterval, boolean badPoints[]);
	
	public boolean isRealPeak(ModeTreeNode before, double[] spanBefore, List<List<Vec>> allMeltingCurves, List<List<Vec>> allMeltingCurvesInInterval, SmoothingSegment decreasedSmoothingSegment, boolean badPoints[]);
	
	public List<List<Vec>> weightingFunction(ModeTreeNode node,List<List<Vec>> allMeltingCurves);

	public double getMinimumAmplitude(int order);
	
	public double getNoiseLevel(int order);
}
