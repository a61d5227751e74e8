/*
 * Holds one melt peak: its x-y location, a negate flag, a fitted and a raw baseline, and public
 * lists of parabola and sigmoid fit points.
 */
package com.norratro.pcr.analysis.melt.auto.std;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class DetailedMeltPeak
{
	private final Vec peakLocation;
	private final List<Vec> baseLine;
	private final List<Vec> baseLineRaw;
	/**
	 * Unlike the baselines, the two fit lists start null and are assigned directly by callers.
	 */
	public java.util.List<Vec> parabolaFit;
	public java.util.List<Vec> sigmoidFit;
	private final boolean negate;

	/**
	 * Stores the location, baselines and fits of a single melt peak.
	 */
	public DetailedMeltPeak(double negDX, double negInvDY, boolean neg)
	{
		peakLocation = Vecs.xy(negDX, negInvDY);
		baseLine = new LinkedList<Vec>();
		baseLineRaw = new LinkedList<Vec>();
		negate = neg;
	}
	
	public void addPeak(double negDX, double negInvDY)
	{
		peakLocation.add(Vecs.xy(negDX, negInvDY));
	}
	
	public boolean negate()
	{
		return negate;
	}
	
	public List<Vec> getBaseLine()
	{
		return baseLine;
	}
	
	public List<Vec> getBaseLineRaw()
	{
		return baseLineRaw;
	}
	
	/**
	 * Clears before adding, so after any call the list holds exactly start then end;
	 * setBaseLineRaw keeps the same rule for the raw baseline.
	 */
	public void setBaseLine(Vec start, Vec end)
	{
		baseLine.clear();
		baseLine.add(start);
		baseLine.add(end);
	}
	
	public void setBaseLineRaw(Vec start, Vec end)
	{
		baseLineRaw.clear();
		baseLineRaw.add(start);
		baseLineRaw.add(end);
	}
	
	public Vec getPeak()
	{
		return peakLocation;
	}
}
