package com.norratro.pcr.view.analysis.spectra;

import java.awt.Color;
import java.awt.Stroke;

import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.graph.view.PointStamp;
import org.tornetro.vector.Vec;

/**
 * Scatter data type which also includes acquisition index data.
 * 
 * This is passed into an interpreter for showing tooltip info.
 *
 */
public class SpectraScatterData extends ScatterDataDefault
{
	/**
	 * A zero-based index; tooltips display it plus one.
	 */
	private final int acquisitionIndex;
	
	public SpectraScatterData(Integer id, Iterable<Vec> points, Color color,
			Stroke stroke, boolean drawLine, PointStamp pointStamp,
			boolean localTrimming, int acquisitionIndex)
	{
		super(id, points, color, stroke, drawLine, pointStamp, localTrimming);
		this.acquisitionIndex = acquisitionIndex;
	}
	
	
	
	public int getAcquisitionIndex()
	{
		return this.acquisitionIndex;
	}
	
	/**
	 * ScatterData instance which draws as a line
	 * @param id the id
	 * @param points the points
	 * @return new ScatterData
	 */
	public static ScatterData line(Integer id, Iterable<Vec> points, Color color, int acquisitionIndex)
	{
		return new SpectraScatterData(id, points, color, DEFAULT_STROKE, true, DEFAULT_STAMP, false,
				acquisitionIndex);
	}

	
}
