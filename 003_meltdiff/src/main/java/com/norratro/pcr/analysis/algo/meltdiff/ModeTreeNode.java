/*
 * Builds a tree of local maxima. A root with no maximum holds the first row, and addRow hangs each
 * maximum of a later row under the nearest-x node already at the given height. Children are
 * created lazily and re-sorted after every insertion, and span relies on that order to find the
 * outermost leaves. The other methods read the tree: amplitudes come from a table of curves
 * indexed by each maximum's width and position, getMaxDy gives the largest parent-to-child y gap,
 * and simplify collapses single-child chains.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.tornetro.vector.Vec;

public class ModeTreeNode {
	/**
	 * Null for a leaf; addChild creates the list and fills it in the same call.
	 */
	ArrayList children=null;
	LocalMaximum maximum=null;
	
	public ModeTreeNode() {
		
	}
	
	public ModeTreeNode(LocalMaximum maximum) {
		this.maximum = maximum;
	}
	
	public ModeTreeNode(List<LocalMaximum> rootMaxima) {
		for (LocalMaximum maximum : rootMaxima) {
			addChild(new ModeTreeNode(maximum));
		}
	}
	
	public List<ModeTreeNode> getRowAt( double height) {
		ArrayList<ModeTreeNode> row = new ArrayList<ModeTreeNode>(); //potencionally expensive
		collectAtHeight( height, row );
		return row;
	}
	
	private void collectAtHeight(double height, List<ModeTreeNode> row) {
		// Exact double equality, so the height must be the very value stored in the maxima; a node
		// without a maximum is skipped.
		if (maximum != null && maximum.y() == height)
			row.add(this);
		if (children != null) {
			for (ModeTreeNode child : (ArrayList<ModeTreeNode>) children )
				child.collectAtHeight( height, row);                   
		}
	}
	
	public void addRow(double height, List<LocalMaximum> row) {
		List<ModeTreeNode> previousRow = getRowAt(height);
		for (LocalMaximum maximum : row) { //really expensive
			
			// The strict comparison keeps the first of equally near nodes in depth-first order.
			ModeTreeNode nearest = null;
			for (ModeTreeNode node :  previousRow ) {
				if (nearest == null)
					nearest = node;
				else if ( Math.abs( nearest.maximum.x() - maximum.x() ) > Math.abs( node.maximum.x() - maximum.x()) )
					nearest = node;
			}
			nearest.addChild( new ModeTreeNode(maximum) );
		}
	}
	
	public void addChild(ModeTreeNode node) {
		if (children==null) {
			children = new ArrayList(2);
		}
		children.add(node);
		Collections.sort(children,new ModeTreeNodeXComparator(this));
	}
	
	public double getMaxAmplitude( List<List<Vec>> allMeltCurves) {
		if (isLeaf()) {
			return allMeltCurves.get(maximum.width).get(maximum.position).y();
		} else {
			// Starts at 0, so an all-negative subtree reports 0.
			double max=0;
			for (int i=0;i<children.size();i++) {
				final double maxnew = Math.max(allMeltCurves.get(maximum.width).get(maximum.position).y(),((ModeTreeNode)children.get(i)).getMaxAmplitude(allMeltCurves));
				if (maxnew>max) max=maxnew;
			}
			return max;
		}
	}
	
	public double getMaxDy() {
		if (isLeaf()) {
			return 0.0;
		} else {
			double max=0;
			for (int i=0;i<children.size();i++) {
				double maxnew = Math.max(Math.abs(maximum.y()-((ModeTreeNode)children.get(i)).maximum.y()), ((ModeTreeNode)children.get(i)).getMaxDy());
				if (maxnew>max) max=maxnew;
			}
			return max;
		}
	}
	
	public boolean isLeaf() {
		if (children==null) return true; else return false;
	}
	
	public int nChildren(){
		if (isLeaf()) return 0;
		return children.size();
	}
	
	public void simplify() {
		if (isLeaf()) return;
		for (int i=0;i<children.size();i++) {
			// A child with exactly one child is replaced by that grandchild and the same slot is
			// checked again, so a whole chain collapses before recursion. The replacement is not
			// re-sorted.
			if (!((ModeTreeNode)children.get(i)).isLeaf() && ((ModeTreeNode)children.get(i)).nChildren() == 1) {
				children.set(i, ((ModeTreeNode)children.get(i)).children.get(0));
				i--;
			}
		}
		for (int i=0;i<children.size();i++) {
			((ModeTreeNode)children.get(i)).simplify();
		}
	}
	
	public double[] span() {/*returns x positions of the leftmost and rightmost leaf maxima*/
		double from;
		double to;
		if (!isLeaf()) {
			ModeTreeNode leftChild = ((ModeTreeNode)children.get(0));
			while (!leftChild.isLeaf()) leftChild = ((ModeTreeNode)leftChild.children.get(0));
			ModeTreeNode rightChild = ((ModeTreeNode)children.get(children.size()-1));
			while (!rightChild.isLeaf()) rightChild = ((ModeTreeNode)rightChild.children.get(rightChild.children.size()-1));
			from = leftChild.maximum.x();
			to = rightChild.maximum.x();
		} else {
			from=maximum.x();
			to=maximum.x();
		}
		return new double[]{from,to};
	}
}
