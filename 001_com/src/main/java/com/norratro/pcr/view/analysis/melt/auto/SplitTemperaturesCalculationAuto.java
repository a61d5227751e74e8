package com.norratro.pcr.view.analysis.melt.auto;

import com.norratro.maths.clustering.BayesClusterNode;
import com.norratro.maths.clustering.BayesClusterTree;
import com.norratro.maths.clustering.ClusterInfo;
import com.norratro.maths.clustering.ClusteringOverseer;
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.MeltPeak;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Calculates a list of melt temperatures to use for splitting columns
 */
public class SplitTemperaturesCalculationAuto implements Calculation<List<Double>>, ClusteringOverseer
{	
	/**
	 * Source of the calls whose melt peaks are grouped into columns; it is the only source
	 * reported by getSources.
	 */
	private Reference<CList<MeltCallAuto>> calls;

	/**
	 * Indexed by call, then by cluster in ascending temperature order; each entry holds the raw
	 * peak temperatures of that call in that cluster. Stays null until clustering has run with
	 * more than one point.
	 */
	private ArrayList<ArrayList<ComparableNumberListAuto>> clusteredData;
	private ArrayList<Integer> callIndex;	// Call index of each cluster point, used by clusteringAllowed
	
	public SplitTemperaturesCalculationAuto(Reference<CList<MeltCallAuto>> calls)
	{
		this.calls = calls;
		
		this.clusteredData = null;
	}

	public Set<? extends Changeable> getSources()
	{
		HashSet<Changeable> hs = new HashSet<Changeable>();
		hs.add(calls);
		return hs;
	}

	/**
	 * Returns split temperatures in ascending order, one fewer than the number of clusters found.
	 * Empty when there are no calls or at most one peak in total.
	 */
	public List<Double> calculate()
	{
		// Handle cases where data missing
		if (calls == null || calls.value().get() == null)
			{return new ArrayList<Double>();}
		
		// Find calls with melt peaks set
		ArrayList<Integer> peakCalls = new ArrayList<Integer>();
		for (int i=0; i<calls.value().get().size(); i++)
		{
			MeltCall meltCall = calls.value().get().get(i);
			if (meltCall != null)
			{
				if (meltCall.meltPeaksAuto().get().size() > 0)
				{peakCalls.add(i);}
			}
		}
		
		// With one call, every peak is its own column, so each split is the midpoint of two
		// neighbouring peaks, e.g. peaks at 80 and 86 give 83. This assumes the peak list is
		// already sorted by temperature.
		if (peakCalls.size() == 1)
		{
			// Special case - only one call set
			// Simple to calculate split points - just mid point between points
			ArrayList<Double> splitTemps = new ArrayList<Double>();
			
			CList<MeltPeak> cl = calls.value().get().get(peakCalls.get(0)).meltPeaksAuto().get();
			for (int i=0; i<cl.size() - 1; i++)
			{
				double midTemp = 
					(cl.get(i).getTemperature() + cl.get(i+1).getTemperature()) / 2.0;
				splitTemps.add(midTemp);
			}
			
			return splitTemps;
		}
		else
		{
			// Scale temperatures and use clustering
			
			// Find out how much data we have (for size of arrays)
			int nData = 0;
			for (int i=0; i<peakCalls.size(); i++)
			{
				nData += calls.value().get().get(peakCalls.get(i)).
					meltPeaksAuto().get().size();
			}
			System.out.println("Total data = " + nData);
			
			// Load input data into arrays in standard format
			// Each point in turn will have:
			// an x position
			// a reference to the call it came from
			// the actual temperature for the point
			// There is a data point for each melt peak on each curve
			ArrayList<SplitPoint> splitPoints = new ArrayList<SplitPoint>(nData);
			ArrayList<Vec> clusterPoints = new ArrayList<Vec>(nData);
			callIndex = new ArrayList<Integer>(nData);
			ArrayList<Double> rawTemps = new ArrayList<Double>(nData);
			
			// First find extremes
			double minTemp = Double.POSITIVE_INFINITY;
			double minD = Double.POSITIVE_INFINITY;
			double maxTemp = Double.NEGATIVE_INFINITY;
			double maxD = Double.NEGATIVE_INFINITY;
			for (int i=0; i<calls.value().get().size(); i++)
			{
				MeltCall call = calls.value().get().get(i);
				if (call == null) { continue; }
				
				// Curve ends widen the scaling range so peaks near the edge of the data are not
				// pushed to exactly -1 or 1.
				if (call.rawCurve().get() != null && call.rawCurve().get().size() > 0)
				{
					// Temperature extremes mustn't miss the edge of the data
					double start = call.rawCurve().get().get(0).x();
					if (start < minTemp) { minTemp = start; }
					if (start > maxTemp) { maxTemp = start; }
					double end = call.rawCurve().get().get(call.rawCurve().get().size() - 1).x();
					if (end < minTemp) { minTemp = end; }
					if (end > maxTemp) { maxTemp = end; }
				}
				
				CList<MeltPeak> cl = call.meltPeaksAuto().get();
				for (int j=0; j<cl.size(); j++)
				{
					Vec v = Vecs.xy(cl.get(j).getTemperature(), cl.get(j).getAmplitude());
					if (v.x() < minTemp) { minTemp = v.x(); }
					if (v.y() < minD) { minD = v.y(); }
					if (v.x() > maxTemp) { maxTemp = v.x(); }
					if (v.y() > maxD) { maxD = v.y(); }
				}
			}

			// Now add scaled points (scale so that min = -1 and max = 1)
			for (int i=0; i<calls.value().get().size(); i++)
			{
				if (calls.value().get().get(i) == null) { continue; }
				CList<MeltPeak> cl = calls.value().get().get(i).meltPeaksAuto().get();
				for (int j=0; j<cl.size(); j++)
				{
					SplitPoint sp = new SplitPoint();
					// Maps minTemp..maxTemp onto -1..1, e.g. range 60..90 puts a peak at 75 at
					// 0.0. If every value is equal the divisor is zero and all x become NaN.
					sp.x = 2.0 * (cl.get(j).getTemperature() - minTemp) / (maxTemp - minTemp) - 1.0;
					sp.callIndex = i;
					sp.t = cl.get(j).getTemperature(); 
					
					splitPoints.add(sp);
				}
			}
			
			// Sort the points by temperature - then load into single-dimension cluster data
			// (this makes things much more convenient)
			Collections.sort(splitPoints);
			// These three lists stay index-aligned, so point i in the tree refers to
			// callIndex.get(i) and rawTemps.get(i).
			for (SplitPoint sp : splitPoints)
			{ 
				clusterPoints.add(Vecs.vec(sp.x));
				callIndex.add(sp.callIndex);
				rawTemps.add(sp.t);
			}
			
			// Do hierarchical clustering algorithm
			if (clusterPoints.size() > 1)
			{
				// Set up initial tree
				BayesClusterTree bcTree = new BayesClusterTree(clusterPoints);
				
				final int NCLUST = 1;
				final double STARTP = 0.001;
				final double FINALP = 0.5;
				
				for (int x=0; x<NCLUST; x++)
				{
					double weakestP = FINALP;
					
					bcTree.resetAll(clusterPoints, STARTP);
					
					int loopCount = 0;
					// Each merge removes a cluster, so the point count bounds the number of
					// merges. The loop also stops at the first merge whose probability falls below
					// FINALP or is zero.
					while (bcTree.canCluster() && loopCount < clusterPoints.size())
					{
						ClusterInfo ci = bcTree.cluster(weakestP, this, true);
						
						if (ci.p < weakestP || ci.p == 0)        
						{   
							break;
						}
						
						loopCount++;
					}
				}
				
				// Ensure clear array
				double[] peakTemps = new double[bcTree.nNonNullClusters()]; 
				int[] clusterCounts = new int[bcTree.nNonNullClusters()];

				for (int i=0; i<peakTemps.length; i++)
				{
					peakTemps[i] = 0;
					clusterCounts[i] = 0;
				}
	
				// Add temperatures
				for (int i=0; i<clusterPoints.size(); i++)
				{
					int classification = 
						bcTree.classifier(i);
					
					// Every cluster index from the classifier gets at least one point, so the
					// average below never divides by zero.
					peakTemps[classification] += rawTemps.get(i);
					clusterCounts[classification] += 1;
				}
				
				// Convert sums into averages
				for (int i=0; i<peakTemps.length; i++)
				{ peakTemps[i] /= clusterCounts[i]; }
				
				DoubleIntPair[] dip = new DoubleIntPair[peakTemps.length];
				for (int i=0; i<peakTemps.length; i++)
				{
					dip[i] = new DoubleIntPair();
					dip[i].i = i; 
					dip[i].d = peakTemps[i];
				}
				// Classifier indices are not ordered by temperature; sorting by mean temperature
				// gives rearrangement[old] = rank, so cluster 0 is the coolest.
				Arrays.sort(dip);
				// array of new positions
				int[] rearrangement = new int[peakTemps.length];
				for (int i=0; i<peakTemps.length; i++)
				{ rearrangement[dip[i].i] = i; }
				
				// Build datastructure for linking calls to clusters
				clusteredData = new ArrayList<ArrayList<ComparableNumberListAuto>>(
					calls.value().get().size());
				for (int i=0; i<calls.value().get().size(); i++)
				{
					ArrayList<ComparableNumberListAuto> al = new ArrayList<ComparableNumberListAuto>();
					for (int j=0; j<bcTree.nNonNullClusters(); j++)
					{
						al.add(new ComparableNumberListAuto());
					}
					
					clusteredData.add(al);
				}
					
				// Copy data in
				for (int i=0; i<clusterPoints.size(); i++)
				{
					int iCluster = rearrangement[bcTree.classifier(i)];
					int iCall = callIndex.get(i);
					clusteredData.get(iCall).get(iCluster).add(
						rawTemps.get(i));
				}

				// Return list
				ArrayList<Double> returnVal = new ArrayList<Double>();
				// nSplits and getSplit read clusteredData, so they must run after it is rebuilt
				// above.
				for (int i=0; i<this.nSplits(); i++)
				{ returnVal.add(getSplit(i)); }
				return returnVal;
			}
			else
			{ return new ArrayList<Double>(); }
		}
	}
	
	/**
	 * @return Number of split temperatures calculated
	 */
	public int nSplits() 
	{
		if (clusteredData == null || clusteredData.size() <= 0)
			{ return 0; }

		// Every call has the same number of cluster slots, so call 0 gives the cluster count.
		return clusteredData.get(0).size() - 1;
	}

	/**
	 * @param i Number of separator to get value for.
	 * @return Value of 'i'th separator.
	 */
	public double getSplit(int i)
	{
		// The split lies midway between the hottest peak of any call in cluster i and the coolest
		// peak in cluster i+1. Calls with no peak in a slot rely on the min/max of an empty list.
		if (i >= 0 && i < nSplits())
		{
			double d1 = Double.NEGATIVE_INFINITY;
			for (int j=0; j<clusteredData.size(); j++)
			{
				double d = clusteredData.get(j).get(i).max();
				if (d > d1) {d1 = d;}
			}
			
			double d2 = Double.POSITIVE_INFINITY;
			for (int j=0; j<clusteredData.size(); j++)
			{
				double d = clusteredData.get(j).get(i+1).min();
				if (d < d2) {d2 = d;}
			}
			
			return (d1 + d2)/2.0;
		}
		else
			{throw new ArrayIndexOutOfBoundsException("getSplit(" + i + ") : only " + nSplits() + " splits");}
	}	
	
	/**
	 * Class for storing data together before it is split and assigned to clusters
	 *
	 */
	class SplitPoint implements Comparable<SplitPoint>
	{
		public int callIndex;
		public double x;
		public double t;
		
		public int compareTo(SplitPoint sp)
		{  
			if (this.x < sp.x) { return -1; }
		    else if (this.x > sp.x) {return 1;}
		    return 0;
		}
	}
	
	/**
	 * Class for storing a value with its index and sorting by ascending value
	 *
	 */
	class DoubleIntPair implements Comparable<DoubleIntPair>
	{
		public double d;
		public int i;
		
		public int compareTo(DoubleIntPair sp)
		{  
			if (sp.d < this.d) { return 1; }
		    else if (sp.d > this.d) {return -1;}
		    return 0;
		}
	}

	/**
	 * Merging is refused when both sides hold peaks from the same call, so one column never has
	 * two peaks from one curve.
	 */
	public boolean clusteringAllowed(BayesClusterNode leftMost,
			BayesClusterNode rightMost)
	{
		Set<Integer> sLeft = new TreeSet<Integer>();
		Set<Integer> sRight = new TreeSet<Integer>();

		
		for (int i=0; i<leftMost.size(); i++)
		{
			sLeft.add(callIndex.get(leftMost.getLeaf(i).pointIndex()));
		}
		for (int i=0; i<rightMost.size(); i++)
		{
			sRight.add(callIndex.get(rightMost.getLeaf(i).pointIndex()));
		}
		
		sLeft.retainAll(sRight);
		return sLeft.size() == 0;
	}

	public boolean clusteringMandatory(BayesClusterNode leftMost,
			BayesClusterNode rightMost)
	{
		return false;
	}

	public String overseerName()
	{return "Overseer preventing multiple peaks in one column";}

}
