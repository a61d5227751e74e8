package com.norratro.pcr.view.analysis.quantification;

import com.norratro.pcr.analysis.quantification.impl.EfficiencyQuantifier;
import com.norratro.pcr.analysis.quantification.impl.StandardsQuantifier;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.graph.view.PointStamp;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Generates scatter graph series for standards quantifiers
 *
 */
public class StandardsQuantifierSeriesCalculation implements Calculation<List<ScatterData>>
{
	/** Color for line series of the standards */
	public static final Color MAIN_LINE_COLOR = Color.blue;
	
	public static final Stroke MAIN_STROKE = new BasicStroke(1.0f);
	
	/** Color for data points of main standards */
	public static final Color MAIN_STANDARD_COLOR = Color.red.brighter();
	
	/** Color for data points of main "other" organisms */
	public static final Color MAIN_OTHER_COLOR = Color.black;
	
	/** Point stamp for main quantifier */
	public static final PointStamp MAIN_STAMP = ScatterDataDefault.SQUARE_STAMP;
	
	/** Color for line series of the imported standards */
	public static final Color IMPORTED_LINE_COLOR = Color.blue.brighter();
	
	public static final Stroke IMPORTED_STROKE = new BasicStroke(
			1.0f, 
			BasicStroke.CAP_BUTT, 
			BasicStroke.JOIN_ROUND, 
			0.0f, 
			new float[]{2.0f, 2.0f}, 
			0.0f);
	
	/** Color for data points of imported standards */
	public static final Color IMPORTED_STANDARD_COLOR = Color.red.brighter().brighter();
	
	/** Color for data points of imported "other" organisms */
	public static final Color IMPORTED_OTHER_COLOR = Color.black;
	
	/** Point stamp for imported quantifier */
	public static final PointStamp IMPORTED_STAMP = ScatterDataDefault.HOLLOW_SQUARE_STAMP;
	
	/** Standards quantifier to display */
	private final Prop<? extends StandardsQuantifier> standards;
	
	/** Display imported */
	private final Prop<Boolean> displayImportedStandards;
	
	/** Sources */
	private Set<Changeable> sources;
	
	/**
	 * @param standards
	 * @param displayImportedStandards 
	 */
	public StandardsQuantifierSeriesCalculation(Prop<? extends StandardsQuantifier> standards,
			Prop<Boolean> displayImportedStandards)
	{
		this.standards = standards;
		this.displayImportedStandards = displayImportedStandards;
		Set<Changeable> srcs = new IdentityHashSet<Changeable>();
		srcs.add(standards);
		srcs.add(displayImportedStandards);
		sources = Collections.unmodifiableSet(srcs);
	}

	/**
	 * @see org.tornetro.calculation.Calculation#getSources()
	 */
	@Override
	public Set<? extends Changeable> getSources()
	{
		return sources;
	}

	/**
	 * @see org.tornetro.calculation.Calculation#calculate()
	 */
	@Override
	public List<ScatterData> calculate()
	{
		StandardsQuantifier quantifier = standards.get();
		boolean drawImported = displayImportedStandards.get();
		LinkedList<ScatterData> result = new LinkedList<ScatterData>();
		if(quantifier != null)
		{
			CList<Vec> standards = quantifier.points().get();
			if(standards != null && standards.size() > 0)
			{
				EfficiencyQuantifier ieq = quantifier.inputEfficiencyQuantifier().get();
				StandardsQuantifier importedStandards = null;
				if(ieq != null)
				{
					importedStandards = ieq.importedStandardsQuantifier().get();
				}
				
				// Start from the extreme doubles so the first standard always sets both bounds;
				// the size check above guarantees at least one.
				double minX = Double.MAX_VALUE;
				double maxX = -Double.MAX_VALUE;
				for(Vec stan : standards)
				{
					double x = stan.x();
					if(x < minX) minX = x;
					if(x > maxX) maxX = x;
				}
				
				// Imported standards widen the shared x range so both fitted lines are drawn over
				// the same span.
				if(importedStandards != null)
				{
					CList<Vec> importedStandardPoints = importedStandards.points().get();
					for(Vec stan : importedStandardPoints)
					{
						double x = stan.x();
						if(x < minX) minX = x;
						if(x > maxX) maxX = x;
					}
				}
				
				// When willMerge holds, the range is stretched to cover the x values where the
				// main line crosses y = 10 and y = 40. With gradient -3.3 and offset 40, those are
				// x = 9.09 and x = 0.
				if(StandardsQuantifier.willMerge(minX, maxX))
				{
					double gradient = quantifier.gradient().get();
					double offset = quantifier.offset().get();
					
					// The arguments are deliberately max-first: addStandards takes the maximum x
					// as stanX0 and the minimum as stanX1.
					maxX = Math.max(maxX, (10 - offset)/gradient);
					minX = Math.min(minX, (40 - offset)/gradient);
				}
				
				addStandards(result, maxX, minX, quantifier, MAIN_LINE_COLOR, MAIN_STROKE, MAIN_STANDARD_COLOR, MAIN_OTHER_COLOR, MAIN_STAMP);
				
				// Imported standards take part in the range whether or not they are displayed, so
				// toggling the checkbox does not change the extent of the main line.
				if(importedStandards != null && drawImported)
				{
					addStandards(result, maxX, minX, importedStandards, IMPORTED_LINE_COLOR, IMPORTED_STROKE, IMPORTED_STANDARD_COLOR, IMPORTED_OTHER_COLOR, IMPORTED_STAMP);
				}
			}
		}
		return result;
	}

	/**
	 * Add a quantifier to the results
	 * @param result where to add
	 * @param stanX0 maximum x of the standards
	 * @param stanX1 minimum x of the standards
	 * @param quantifier what
	 * @param lineColor
	 * @param stroke
	 * @param stanColor
	 * @param unknownColor
	 * @param stamp
	 */
	private static final void addStandards(
			List<ScatterData> result, 
			double stanX0, 
			double stanX1, 
			StandardsQuantifier quantifier, 
			Color lineColor, Stroke stroke, Color stanColor, Color unknownColor, PointStamp stamp)
	{
		double gradient = quantifier.gradient().get();
		double offset = quantifier.offset().get();
		CList<Vec> points = quantifier.points().get();
		
		// Add line series
		{
			List<Vec> points2 = new LinkedList<Vec>();
			// Extend line by 10% on each side
			double stanXrange = stanX0 - stanX1;
			double lineStartX = stanX1 - stanXrange / 10;
			double lineEndX = stanX0 + stanXrange / 10;
			points2.add(Vecs.xy(lineStartX, (gradient * lineStartX) + offset));
			points2.add(Vecs.xy(lineEndX, (gradient * lineEndX) + offset));
			// An id of -1 marks the series as having no well; the tooltip transformer maps
			// negative ids to null.
			result.add(ScatterDataDefault.line(-1, points2, lineColor, stroke));
		}
		
		// Add points
		
		for(Vec point : points)
		{
			// Every point is passed useStandardColor = true, so unknownColor never reaches the
			// output here.
			result.add(makeSeries(-1, point, true, stanColor, unknownColor, stamp));
		}
	}
	
	/**
	 * @param id
	 * @param point
	 * @param useStandardColor
	 * @param stanColor
	 * @param unknownColor
	 * @param stamp
	 * @return data
	 */
	private static final ScatterData makeSeries(
			int id, 
			Vec point, 
			boolean useStandardColor, 
			Color stanColor, 
			Color unknownColor,
			PointStamp stamp)
	{
		// Each point becomes its own single-point series so it can be hit-tested and coloured on
		// its own.
		List<Vec> points = new ArrayList<Vec>(1);
		points.add(point);
		if(useStandardColor)
		{
			return ScatterDataDefault.points(id, points, stanColor, stamp);
		}
		else
		{
			return ScatterDataDefault.points(id, points, unknownColor, stamp);
		}
	}
}
