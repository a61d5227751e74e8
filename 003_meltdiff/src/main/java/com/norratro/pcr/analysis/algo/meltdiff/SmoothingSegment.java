/*
 * Pairs a current node with a decreased node of a ModeTreeNode tree, plus an integer x range from
 * lowerBound up to but not including upperBound. Lowering smoothing moves the current node onto
 * the decreased one. split divides the range among the decreased node's children at midpoints
 * between their spans. Smoothing parameters and indices are read from each node's maximum height
 * and width.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.ArrayList;
import java.util.List;

public class SmoothingSegment implements Comparable {
	private ModeTreeNode decreasedNode;
	private ModeTreeNode currentNode;
	public int lowerBound;
	public int upperBound;
	
	/**
	 * Both nodes start null, and the accessors below dereference them.
	 */
	public SmoothingSegment() {
		decreasedNode=null;
		currentNode=null;
		lowerBound =0;
		upperBound =0;
	}
	
	public int compareTo(SmoothingSegment o) {//descending order by bounds, then by smoothing indices
		if (o.lowerBound<lowerBound) {
			return -1;
		} else if (o.lowerBound>lowerBound) {
			return 1;
		} else if (o.upperBound<upperBound) {
			return -1;
		} else if (o.upperBound>upperBound) {
			return 1;
		} else if (o.smoothingIndex()<smoothingIndex()) {
			return -1;
		} else if (o.smoothingIndex()>smoothingIndex()) {
			return 1;
		} else if (o.canDecreaseSmoothing()&&!canDecreaseSmoothing()) {
			return -1;
		} else if (!o.canDecreaseSmoothing()&&canDecreaseSmoothing()) {
			return 1;
		} else {
			if (canDecreaseSmoothing()) {
				if (o.smoothingIndexDecreased()<smoothingIndexDecreased()) {
					return -1;
				} else if (o.smoothingIndexDecreased()>smoothingIndexDecreased()) {
					return 1;
				}
			}
			return 0;
		}
	}
	
	public double smoothingParameter() {
		return currentNode.maximum.height;
	}
	
	
	
	public int smoothingIndex() {
		return currentNode.maximum.width;
	}
	
	public double smoothingParameterDecreased() {
		return decreasedNode.maximum.height;
	}
	
	
	
	public int smoothingIndexDecreased() {
		return decreasedNode.maximum.width;
	}
	
	public SmoothingSegment(SmoothingSegment s) {
		decreasedNode = s.decreasedNode;
		currentNode = s.currentNode;
		lowerBound = s.lowerBound;
		upperBound = s.upperBound;
	}
	
	public boolean canDecreaseSmoothing() {
		// Reference comparison: true while the decreased node is a different object from the
		// current one.
		if (currentNode!=decreasedNode) return true; else return false;
	}
	
	public boolean DecreaseSmoothingIncreasesPeakNumber() { //true when the current maximum lies outside [lowerBound, upperBound)
		int p = (int) currentNode.maximum.x();
		if (p<lowerBound||p>=upperBound) {
			return true;
		} else {
			return false;
		}
	}

	public void decreaseSmoothing() {
		currentNode = decreasedNode;
	}
	
	/**
	 * A leaf returns a list holding this same segment, not a copy, and ignores decreased. One
	 * child keeps the bounds and moves the decreased node down one level. Several children each
	 * get a segment sharing currentNode, cut at the truncated midpoint between one child's
	 * rightmost leaf and the next child's leftmost; for example, spans [10,12] and [20,25] cut at
	 * 16. The outer segments keep this segment's lowerBound and upperBound. When decreased is
	 * true, each new segment's current node is set to its decreased node.
	 */
	public List split(boolean decreased) {
		if (decreasedNode.isLeaf()) {
			ArrayList<SmoothingSegment> result = new ArrayList<SmoothingSegment>(1);
			result.add(this);
			return result;
		} else if (decreasedNode.children.size()==1) {
			ArrayList<SmoothingSegment> result = new ArrayList<SmoothingSegment>(1);
			SmoothingSegment s1 = new SmoothingSegment();
			s1.decreasedNode = (ModeTreeNode) decreasedNode.children.get(0);
			s1.currentNode = currentNode;
			s1.lowerBound = lowerBound;
			s1.upperBound = upperBound;
			if (decreased) s1.decreaseSmoothing();
			result.add(s1);
			return result;
		} else {
			ArrayList<SmoothingSegment> result = new ArrayList<SmoothingSegment>(decreasedNode.children.size());
			SmoothingSegment s1 = new SmoothingSegment();
			s1.decreasedNode = (ModeTreeNode) decreasedNode.children.get(0);
			s1.currentNode = currentNode;
			s1.lowerBound = lowerBound;
			double[] span1 = ((ModeTreeNode)decreasedNode.children.get(0)).span();
			double[] span2 = ((ModeTreeNode)decreasedNode.children.get(1)).span();
			
			s1.upperBound = (int)((span1[1]+span2[0])/2);
			if (decreased) s1.decreaseSmoothing();
			result.add(s1);
			for (int i=1;i<decreasedNode.children.size()-1;i++) {
				SmoothingSegment si = new SmoothingSegment();
				si.decreasedNode = (ModeTreeNode) decreasedNode.children.get(i);
				si.currentNode = currentNode;
				double[] prevspan = ((ModeTreeNode)decreasedNode.children.get(i-1)).span();
				double[] span = ((ModeTreeNode)decreasedNode.children.get(i)).span();
				si.lowerBound = (int)((prevspan[1]+span[0])/2);
				double[] nextspan = ((ModeTreeNode)decreasedNode.children.get(i)).span();
				double[] prevnextspan = ((ModeTreeNode)decreasedNode.children.get(i+1)).span();
				si.upperBound = (int)((nextspan[1]+prevnextspan[0])/2);
				if (decreased) si.decreaseSmoothing();
				result.add(si);
			}
			
			SmoothingSegment s2 = new SmoothingSegment();
			s2.decreasedNode = (ModeTreeNode) decreasedNode.children.get(decreasedNode.children.size()-1);
			s2.currentNode = currentNode;
			s2.upperBound = upperBound;
			double[] prevspan2 = ((ModeTreeNode)decreasedNode.children.get(decreasedNode.children.size()-2)).span();
			double[] span2a = ((ModeTreeNode)decreasedNode.children.get(decreasedNode.children.size()-1)).span();
			s2.lowerBound = (int)((prevspan2[1]+span2a[0])/2);
			if (decreased) s2.decreaseSmoothing();
			result.add(s2);
			return result;
		}
	}

	@Override
	public int compareTo(Object o) {
		// Any argument that is not a SmoothingSegment raises ClassCastException.
		return compareTo( (SmoothingSegment) o);
	}
	
}
