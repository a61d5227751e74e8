package com.norratro.pcr.view.analysis.cq;

import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.Well;

import java.awt.Color;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.generic.scatter.ScatterData;
import org.tornetro.graph.generic.scatter.ScatterDataDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphDataMapDefault;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.selection.HierarchyIDDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Calculation from lists of {@link CQCall} CMaps to the data structures necessary to set the data 
 * for a scatter graph.
 * 
 */
public class CQCallParameterCalculation implements Calculation<
	NavigableMap<HierarchyID<Dye>, List<ScatterData<HierarchyID<Dye>>>>
	>
{
	private final Prop<ColorCQSeriesBy> colorBy;

	private final Prop<? extends CMap<PCRTarget, CQCallList>> callMap;

	private final Prop<CList<Well>> wells;

	private final MultiSelectionReference<PCRTarget> dye;

	private final Prop<Boolean> allDyes;
	
	private final Prop<Vec> range;
	
	final Prop<String> xProp;
	final Prop<String> yProp;
	final Prop<Boolean> xLog;
	final Prop<Boolean> yLog;
	
	/**
	 * Fully transparent black, used to hide points of unknown or untyped assignments.
	 */
	static final Color INVISIBLE = new Color(0x000000, true);
	
	private Set<Changeable> sources;

	/**
	 * Create a calculation to generate the {@link ScatterData} for a scatter graph,
	 * based on the proper selection of {@link PCRTarget} and other settings.
	 * 
	 * @param colorBy
	 *            prop controlling how the series is colored
	 * @param callMap
	 *            map with a list of calls for each {@link PCRTarget} in the experiment
	 * @param wells
	 *            wells used
	 * @param dye
	 *            {@link PCRTarget} selection reference
	 * @param allDyes
	 *            prop indicating if all {@link PCRTarget}s should be included
	 * @param range
	 *            range of values used for controlling color in graph
	 * @param xProp prop to list the key for X values in {@link CQCallParameters}
	 * @param yProp prop to list the key for Y values in {@link CQCallParameters}	 
	 * @param xLog prop indicating if X values are shown as log10
	 * @param yLog prop indicating if Y values are shown as log10
	 */
	public CQCallParameterCalculation(
			Prop<ColorCQSeriesBy> colorBy, 
			Prop<? extends CMap<PCRTarget, CQCallList>> callMap, 
			Prop<CList<Well>> wells,
			MultiSelectionReference<PCRTarget> dye, 
			Prop<Boolean> allDyes, 
			Prop<Vec> range,
			Prop<String> xProp,
			Prop<String> yProp,
			Prop<Boolean> xLog,
			Prop<Boolean> yLog)
	{
		this.colorBy = colorBy;
		this.callMap = callMap;
		this.wells = wells;
		this.dye = dye;
		this.allDyes = allDyes;
		this.range = range;
		this.xProp = xProp;
		this.yProp = yProp;
		this.xLog = xLog;
		this.yLog = yLog;
		
		// Identity set, so each prop is a source once even if passed twice; the dye selection is
		// optional.
		Set<Changeable> sources = new IdentityHashSet<Changeable>();
		sources.add(colorBy);
		sources.add(callMap);
		sources.add(wells);
		if (dye != null)
		{
			sources.add(dye);
		}
		sources.add(allDyes);
		sources.add(range);
		sources.add(xProp);
		sources.add(yProp);
		sources.add(xLog);
		sources.add(yLog);
		this.sources = Collections.unmodifiableSet(sources);
	}

	@Override
	public Set<? extends Changeable> getSources()
	{
		return sources;
	}

	@Override
	public NavigableMap<HierarchyID<Dye>, List<ScatterData<HierarchyID<Dye>>>> calculate()
	{
		final MultiSelectionReference<PCRTarget> dye = this.dye;
		Boolean all = allDyes.get();
		
		CMap<PCRTarget, CQCallList> map = callMap.get();

		ScatterGraphDataMapDefault<HierarchyID<Dye>> data = 
			new ScatterGraphDataMapDefault<HierarchyID<Dye>>();
		
		// Default to blank series collection if there are no calls
		if (map == null)
		{
			return data;
		}

		int targetIndex = 0;
		// Treat all dyes if the flag is set
		Set<PCRTarget> usedDyes = new HashSet<PCRTarget>();
		// The all-dyes flag overrides the selection; null counts as off.
		if (all != null && all)
		{
			usedDyes.addAll(map.keySet());
		}
		else if (dye != null)
		{
			if (dye != null)
			{
				for (Integer i : dye.selection().get())
				{
					// Selection holds indices into the reference's list value, mapped back to
					// targets here.
					usedDyes.add(dye.value().get().get(i));
				}
			}
		}

		// Iteration order of this hash set sets targetIndex, so default colours and stamps per
		// target can vary between runs.
		for (PCRTarget t : usedDyes)
		{
			CQCallList list = map.get(t);
			if (list != null)
			{
				// Calls are matched to wells by position: the nth call is taken to belong to the
				// nth well.
				int wellIndex = 0;
				for (CQCall call : list)
				{
					// Some calls may be missing
					if (call != null)
					{					
						Well well = null;
						Sample sample = null;
						// Calls beyond the well list get no well or sample, so SAMPLE colouring
						// falls back to the blank colour and ASSIGNMENT to the default.
						if (wells != null && wells.get() != null && wells.get().size() > wellIndex)
						{
							well = wells.get().get(wellIndex);
							sample = well.sample().get();
						}

						// Pick the color based on the current settings
						Color color = GraphPainterUtils.defaultColor(wellIndex);
						if (colorBy.get() == ColorCQSeriesBy.TARGET)
						{
							color = t.color().get();
						}
						else if (colorBy.get() == ColorCQSeriesBy.CQ)
						{
							color = CQCallStamp.chooseColor(call, range.get());
						}
						else if (colorBy.get() == ColorCQSeriesBy.SAMPLE)
						{
							if (sample == null)
							{
								color = PCRViewUtils.blankWellColor();
							}
							else
							{
								color = sample.color().get();
							}
						}
						else if (colorBy.get() == ColorCQSeriesBy.POSNEG)
						{
							color = PCRViewUtils.cqCallColor(
								call.positive().get(), 
								call.indeterminate().get());
						}
						else if (colorBy.get() == ColorCQSeriesBy.ASSIGNMENT)
						{
							// Default to other color, in case there is no well
							// or not found in map.
							color = GraphPainterUtils.defaultColor(targetIndex);

							if (well != null)
							{
								// Color by the type of the assignment to that target
								TAControl control = well.dyeToAssignments()
									.get()
									.get(t.dye().get());
								if (control == null)
								{
									// Not found in map, keep the default color
								}
								else if (control.amplificationExpected())
								{
									// Orange for wells with targets and
									// where an amplification curve would be expected.
									color = Color.orange;
								}
								else
								{
									switch (control.type().get())
									{
										case NEGATIVE:
											color = Color.BLUE;
											break;
										case STANDARD:
											color = Color.orange;
											break;
										case UNKNOWN:
											color = INVISIBLE;
											break;
										default:
											color = INVISIBLE;
									}								
								}
							}
						}
						
						List<Vec> points = new LinkedList<Vec>();
						
						// Get X/Y values
						Double x = call.parameters().get().get(xProp.get());
						Double y = call.parameters().get().get(yProp.get());

						// A call missing either parameter yields an empty point list but still
						// gets a series entry.
						if (x != null && y != null)
						{
							if (xLog.get())
							{
								// Log10 of zero gives negative infinity and of a negative value
								// gives NaN.
								x = Math.log10(x);
							}
							if (yLog.get())
							{
								y = Math.log10(y);
							}
							points.add(Vecs.xy(x, y));
						}
						
						
				
						// Make a scatter data for the series
						if (points != null)
						{
							LinkedList<Vec> list2 = new LinkedList<Vec>(points);
							// Series key combines well position and dye, so one series per well
							// per dye.
							HierarchyID<Dye> dyeID = new HierarchyIDDefault<Dye>(wellIndex, t.dye().get());
							data.put(dyeID, 
								ScatterDataDefault.points(dyeID, list2, color, 
									ScatterDataDefault.defaultStamp(targetIndex)));
						}
					}
					// Increments even for missing calls, so well positions stay aligned with the
					// call list.
					wellIndex++;
				}
			}
			targetIndex++;
		}
		
		return data;
	}
}
