/*
 * Static helpers that turn a run's stored acquisitions into plotted points: amplification curves
 * by cycle, point order or time, melt curves by temperature, per-cycle readings across wells, a
 * background level, and melt temperature ranges across well profiles. Each curve method walks the
 * profile phase by phase and stage by stage, counting phase and stage positions so they can be
 * combined with the well and a stage state into an AcquisitionIndex for lookup. Stages are picked
 * by annotations: a parsable CYCLING_ACQUISITION number marks a cycling read, and
 * MELT_ACQUISITIONS or Stage.MELT_STEP_ACQUISITION mark melt reads. Every amplification walk is
 * bracketed by Props.acquire and a Props.release in finally.
 */
package com.norratro.pcr.analysis;

import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.StageState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.system.Props;
import org.tornetro.util.Pair;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class AnalysisUtils
{
	
	/**
	 * Concatenates every phase's cycling reads into one curve whose x is a running point number
	 * from 0, not the cycle, so a second phase continues the numbering; e.g. two phases of 40
	 * cycles give x 0 to 79. Only the first acquisition at each HOLD index is used, and a stage
	 * with no acquisition adds no point and does not advance the count.
	 */
	public static List<Vec> amplificationCurveCombined(Profile profile, Acquisitions acquisitions, Dye dye, Set<Dye> excludedDyes, int wellIndex) throws NoSuchAcquisitionException
	{
		
		List<Vec> ret = new ArrayList<Vec>(45);
		
		int pointNum = 0;
		
		// Held for the whole walk; the release in finally runs even when a lookup throws, so an
		// acquire is never left unmatched.
		Props.acquire();
		try
		{
			int phaseIndex = 0;
			for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
			{
				int stageIndex = 0;
				for (Stage stage : phase.stages().get())
				{
					// cycle returns -1 for stages without a parsable CYCLING_ACQUISITION
					// annotation, so only cycling stages are read.
					if (cycle(stage) != -1)
					{
						// phaseIndex and stageIndex count every stage, skipped ones included,
						// because the AcquisitionIndex addresses positions within the profile.
						Iterator<Acquisition> it = acquisitions.contents(dye, excludedDyes, new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD)).iterator();
						if (it.hasNext())
						{
							Acquisition acquisition = it.next();
							ret.add(Vecs.xy(pointNum, acquisition.getLevel()));
							pointNum += 1;
						}
					}
					stageIndex += 1;
				}
				phaseIndex += 1;
			}
		}
		finally
		{
			Props.release();
		}
		
		return ret;
		
	}
	
	/**
	 * Returns one phase's cycling curve with x as the cycle number from the stage annotation.
	 * Phases are walked in order and each phase with at least one point replaces the previous
	 * result, so the last such phase wins and an empty list is returned when none has points.
	 */
	public static List<Vec> amplificationCurve(Profile profile, Acquisitions acquisitions, Dye dye, Set<Dye> excludedDyes, int wellIndex) throws NoSuchAcquisitionException
	{
		
		List<Vec> ret = new ArrayList<Vec>(0);
		
		Props.acquire();
		try
		{
			int phaseIndex = 0;
			for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
			{
				// A fresh list per phase keeps points from different phases from mixing.
				List<Vec> phaseRet = new ArrayList<Vec>(45);
				int stageIndex = 0;
				for (Stage stage : phase.stages().get())
				{
					int cycle = cycle(stage);
					if (cycle != -1)
					{
						Iterator<Acquisition> it = acquisitions.contents(dye, excludedDyes, new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD)).iterator();
						if (it.hasNext())
						{
							Acquisition acquisition = it.next();
							phaseRet.add(Vecs.xy(cycle, acquisition.getLevel()));
						}
					}
					stageIndex += 1;
				}
				// Make sure we keep per-phase results
				if (!phaseRet.isEmpty())
				{
					ret = phaseRet;
				}
				phaseIndex += 1;
			}
		}
		finally
		{
			Props.release();
		}
		
		return ret;
		
	}
	
	/**
	 * Builds per-dye curves for one well in a single pass: each index yields a map of dye to
	 * acquisition, and each entry is appended to that dye's list. The lists are keyed by the dyes
	 * in the set passed as excluded, so that set must hold every dye the lookup returns. As with
	 * the single curve, the last phase with any point replaces the result.
	 */
	public static Map<Dye, List<Vec>> amplificationCurves(Profile profile, Acquisitions acquisitions, Set<Dye> excluded ,int wellIndex) throws NoSuchAcquisitionException
	{
		Map<Dye, List<Vec>> ret = makeDyeCurveMap(excluded, 0);
		
		Props.acquire();
		try
		{
			int phaseIndex = 0;
			for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
			{
				Map<Dye, List<Vec>> phaseRet = makeDyeCurveMap(excluded, 45);
				// Tracks whether any dye got a point; testing the map for emptiness would not work
				// because it always holds one list per dye.
				boolean empty = true;
				int stageIndex = 0;
				for (Stage stage : phase.stages().get())
				{
					int cycle = cycle(stage);
					if (cycle != -1)
					{
						Iterator<Map<Dye, Acquisition>> it = acquisitions.contents(excluded, new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD)).iterator();
						if (it.hasNext())
						{
							Map<Dye, Acquisition> acquisitionMap = it.next();
							for (Map.Entry<Dye, Acquisition> acquisition : acquisitionMap.entrySet())
							{
								phaseRet.get(acquisition.getKey()).add(Vecs.xy(cycle, acquisition.getValue().getLevel()));
								empty = false;
							}
						}
					}
					stageIndex += 1;
				}
				// Make sure we keep per-phase results
				if (!empty)
				{
					ret = phaseRet;
				}
				phaseIndex += 1;
			}
		}
		finally
		{
			Props.release();
		}
		
		return ret;
	}

	/**
	 * Creates one empty list per dye in the set with the given initial capacity; an empty set
	 * gives an empty map.
	 */
	private static Map<Dye, List<Vec>> makeDyeCurveMap(Set<Dye> excluded, int size)
	{
		Map<Dye, List<Vec>> forDyes = new HashMap<Dye, List<Vec>>();
		for(Dye dye : excluded)
		{
			forDyes.put(dye,new ArrayList<Vec>(size));
		}
		return forDyes;
	}
		
	/**
	 * Same walk as the dye-based amplificationCurve, but reads a channel through channelContents
	 * instead of filtering by dye.
	 */
	public static List<Vec> amplificationCurve(Profile profile, Acquisitions acquisitions, Bean channel, int wellIndex) throws NoSuchAcquisitionException
	{
		
		List<Vec> ret = new ArrayList<Vec>(0);
		
		Props.acquire();
		try
		{
			int phaseIndex = 0;
			for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
			{
				List<Vec> phaseRet = new ArrayList<Vec>(45);
				int stageIndex = 0;
				for (Stage stage : phase.stages().get())
				{
					int cycle = cycle(stage);
					if (cycle != -1)
					{
						Iterator<Acquisition> it = acquisitions.channelContents(channel, new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD)).iterator();
						if (it.hasNext())
						{
							Acquisition acquisition = it.next();
							phaseRet.add(Vecs.xy(cycle, acquisition.getLevel()));
						}
					}
					stageIndex += 1;
				}
				// Make sure we keep per-phase results
				if (!phaseRet.isEmpty())
				{
					ret = phaseRet;
				}
				phaseIndex += 1;
			}
		}
		finally
		{
			Props.release();
		}
		
		return ret;
		
	}
	
	/**
	 * For each channel, averages the y values of curve points startIndex to endIndex inclusive and
	 * returns the highest average; e.g. levels 10, 12 and 14 at indices 0 to 2 average 12. The
	 * result starts at 0.0, so with no channels, or with only negative averages, 0.0 is returned.
	 */
	public static Double amplificationCurveBackground(Profile profile, Acquisitions acquisitions, int wellIndex, int startIndex, int endIndex)
	{
		Double ret = 0.0;
		for(Bean channel : acquisitions.channels().get())
		{
			List<Vec> allPoints = amplificationCurve(profile, channel, acquisitions, wellIndex);
			double luminance = 0.0;
			double points = 0;
			// The indices are positions in the returned curve, not cycle numbers; an endIndex past
			// the curve size makes get throw IndexOutOfBoundsException, and an empty range leaves
			// points at zero so the average is NaN.
			for(int pointNo = startIndex ; pointNo <= endIndex ; pointNo++)
			{
				points += 1.0;
				luminance += allPoints.get(pointNo).y();
			}
			luminance /= points;
			ret = Math.max(ret, luminance);
		}
		return ret;
	}
	
	/**
	 * Same body as the other channel overload, which takes its arguments in a different order;
	 * amplificationCurveBackground calls this one.
	 */
	public static List<Vec> amplificationCurve(Profile profile, Bean channel, Acquisitions acquisitions, int wellIndex) throws NoSuchAcquisitionException
	{
		
		List<Vec> ret = new ArrayList<Vec>(0);
		
		Props.acquire();
		try
		{
			int phaseIndex = 0;
			for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
			{
				List<Vec> phaseRet = new ArrayList<Vec>(45);
				int stageIndex = 0;
				for (Stage stage : phase.stages().get())
				{
					int cycle = cycle(stage);
					if (cycle != -1)
					{
						Iterator<Acquisition> it = acquisitions.channelContents(channel, new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD)).iterator();
						if (it.hasNext())
						{
							Acquisition acquisition = it.next();
							phaseRet.add(Vecs.xy(cycle, acquisition.getLevel()));
						}
					}
					stageIndex += 1;
				}
				// Make sure we keep per-phase results
				if (!phaseRet.isEmpty())
				{
					ret = phaseRet;
				}
				phaseIndex += 1;
			}
		}
		finally
		{
			Props.release();
		}
		
		return ret;
		
	}
	
	/**
	 * Like amplificationCurve, but x is the acquisition's recorded time, so points are spaced by
	 * when they were read rather than by cycle.
	 */
	public static List<Vec> amplificationCurveByTime(Profile profile, Acquisitions acquisitions, Dye dye, Set<Dye> excludedDyes, int wellIndex) throws NoSuchAcquisitionException
	{
		
		List<Vec> ret = new ArrayList<Vec>(0);
		
		Props.acquire();
		try
		{
			int phaseIndex = 0;
			for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
			{
				List<Vec> phaseRet = new ArrayList<Vec>(45);
				int stageIndex = 0;
				for (Stage stage : phase.stages().get())
				{
					int cycle = cycle(stage);
					if (cycle != -1)
					{
						// Pull out just the AcquisitionIndex of interest
						AcquisitionIndex ai = new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD);
						// Pull all the acquisitions with that index
						Iterator<Acquisition> it = acquisitions.contents(dye, excludedDyes, ai).iterator();
						
						if (it.hasNext())
						{
							// Grab the acquisition
							Acquisition acquisition = it.next();
							// Add it
							phaseRet.add(Vecs.xy(acquisition.getTime(), acquisition.getLevel()));
						}
					}
					stageIndex += 1;
				}
				// Make sure we keep per-phase results
				if (!phaseRet.isEmpty())
				{
					ret = phaseRet;
				}
				phaseIndex += 1;
			}
		}
		finally
		{
			Props.release();
		}
		
		return ret;
		
	}
		
	/**
	 * Per-dye version of amplificationCurveByTime, with the same map keying and
	 * last-non-empty-phase rule as amplificationCurves.
	 */
	public static Map<Dye, List<Vec>> amplificationCurvesByTime(Profile profile, Acquisitions acquisitions, Set<Dye> excluded, int wellIndex) throws NoSuchAcquisitionException
	{
		// Make the holding map that will be returned ultimately
		Map<Dye, List<Vec>> ret = makeDyeCurveMap(excluded, 0);
		
		//iterating through profile to load scheme.
		Props.acquire();
		try
		{
			int phaseIndex = 0;
			for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
			{
				Map<Dye, List<Vec>> phaseRet = makeDyeCurveMap(excluded, 45);
				boolean empty = true;
				int stageIndex = 0;
				for (Stage stage : phase.stages().get())
				{
					int cycle = cycle(stage);
					if (cycle != -1)
					{
						// Pull out just the AcquisitionIndex of interest
						AcquisitionIndex ai = new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD);
						// Pull all the acquisitions with that index
						Iterator<Map<Dye, Acquisition>> it = acquisitions.contents(excluded, ai).iterator();
						
						if (it.hasNext())
						{
							// Grab the acquisition
							Map<Dye, Acquisition> acquisitionMap = it.next();
							for (Map.Entry<Dye, Acquisition> acquisition : acquisitionMap.entrySet())
							{
								// Add it
								phaseRet.get(acquisition.getKey()).add(Vecs.xy(acquisition.getValue().getTime(), acquisition.getValue().getLevel()));
								empty = false;
							}
						}
					}
					stageIndex += 1;
				}
				
				// Make sure we keep per-phase results
				if (!empty)
				{
					ret = phaseRet;
				}
				phaseIndex += 1;
			}
		}
		finally
		{
			Props.release();
		}
		
		return ret;
	}
	
	/**
	 * Collects one level per well for the stages whose cycle annotation equals cycle, reading
	 * wells 0 to sampleCount - 1 in order. Wells without an acquisition are skipped, so the list
	 * can be shorter than sampleCount and positions then no longer match well indices; several
	 * matching stages append several runs of values.
	 */
	public static List<Double> singleCycleChannelData(Profile profile, Acquisitions acquisitions, Bean channel, int cycle, int sampleCount)
		throws NoSuchAcquisitionException
	{
		List<Double> ret = null;
		
		// Go through profile again looking for the cycling indexes we're looking for
		if (profile.isConstantProfile())
		{
			ret = new ArrayList<Double>(sampleCount);
			
			Props.acquire();
			try
			{
				int phaseIndex = 0;
				for (Phase phase : profile.phases().get())
				{
					int stageIndex = 0;
					for (Stage stage : phase.stages().get())
					{
						// A cycle of -1 also matches every stage with no parsable cycle
						// annotation, since cycle returns -1 for those.
						if (cycle == cycle(stage))
						{
							for (int wellIndex = 0 ; wellIndex < sampleCount ; wellIndex++)
							{
								// Get the acquisition
								Iterator<Acquisition> it = acquisitions.channelContents(channel, new AcquisitionIndex(wellIndex, phaseIndex, stageIndex, StageState.HOLD)).iterator();
								if (it.hasNext())
								{
									ret.add(it.next().getLevel());
								}
							}
						}
						stageIndex += 1;
					}
					phaseIndex += 1;
				}
			}
			finally
			{
				Props.release();
			}
		}
		else
		{
			throw new IllegalArgumentException("Profile is not constant, but no well index is known.");
		}
		
		return ret;
	}

	/**
	 * With resampleTo null the raw sorted melt curve is returned; otherwise only the x values of
	 * resampleTo are used, and y is interpolated at each.
	 */
	public static List<Vec> meltCurve(Profile profile, Acquisitions acquisitions, Dye dye, Set<Dye> excludedDyes, int wellIndex, boolean useSetpoint, List<Vec> resampleTo) {
		if(resampleTo == null)
		{
			return meltCurve(profile, acquisitions, dye, excludedDyes, wellIndex, useSetpoint);
		}
		else
		{
			return resample(meltCurve(profile, acquisitions, dye, excludedDyes, wellIndex, useSetpoint),resampleTo);
		}
	}

	/**
	 * Linearly interpolates the collected points at each x of resampleTo, clamping outside their
	 * range to the first or last y. collectedPoints must be sorted by x, as meltCurve leaves them,
	 * and the target x values must ascend, because the segment iterator only moves forward. Fewer
	 * than two collected points give an empty list.
	 */
	private static List<Vec> resample(List<Vec> collectedPoints, List<Vec> resampleTo)
	{
		List<Vec> result = new ArrayList<Vec>(resampleTo.size());
		if(collectedPoints.size()<2)//not enough points to interpolate
		{
			return result;
		}
		double lowest = collectedPoints.get(0).x();
		double highest = collectedPoints.get(collectedPoints.size()-1).x();
		Iterator<Vec> it = collectedPoints.iterator();
		Vec point1 = it.next();
		Vec point2 = it.next();
		
		for(int index = 0 ; index < resampleTo.size() ; index++)
		{
			final double x = resampleTo.get(index).x();
			double y = 0.0;
			// Clamping at both ends keeps the loop below strictly inside the collected range, so
			// it finds a segment before the iterator runs out.
			if(x<=lowest)//extend downwards past existing points
			{
				y = collectedPoints.get(0).y();
			}
			else if(x>=highest)//extend upwards past existing points
			{
				y = collectedPoints.get(collectedPoints.size()-1).y();
			}
			else
			{
				while(true)
				{
					// Moves forward until x lies in [point1.x, point2.x]; e.g. points (60, 100)
					// and (62, 80) at x = 61 give 100 + (-20)(1)/2 = 90.
					if(x>=point1.x() && x<=point2.x())
					{
						y = point1.y()+(point2.y()-point1.y())*(x-point1.x())/(point2.x()-point1.x());
						break;
					}
					else
					{
						point1 = point2;
						point2 = it.next();
					}
				}
			}
			result.add(Vecs.xy(x,y));
		}
		return result;
	}
	
	/**
	 * For each unique constant profile, lists the temperatures of melt-annotated stages in order,
	 * each preceded by the temperature of the stage before it in the same phase, and returns true
	 * only if every profile gives the same list. A single profile returns true at once, and no
	 * profiles return true after an empty loop.
	 */
	public static boolean meltCurvesSpanConstantTemperatureRange(Profile profile)
	{
		Set<Profile> uniqueProfiles = profile.getUniqueConstantProfiles();
		if(uniqueProfiles.size() == 1)
		{
			return true;
		}
		List<Double> startTemperatures = null;
		for(Profile subProfile : uniqueProfiles)
		{
			List<Double> temperatures = new LinkedList<Double>();
			for(Phase phase : subProfile.phases().get())
			{
				// Reset per phase, so a melt stage that opens a phase adds only its own
				// temperature.
				Stage prevStage = null;
				for(Stage stage : phase.stages().get())
				{
					if(stage.annotations().get().containsKey("MELT_ACQUISITIONS"))
					{
						if(prevStage != null)
						{
							temperatures.add(prevStage.temperature().get());
						}
						temperatures.add(stage.temperature().get());
					}
					else if(stage.annotations().get().containsKey(Stage.MELT_STEP_ACQUISITION))
					{
						if(prevStage != null)
						{
							temperatures.add(prevStage.temperature().get());
						}
						temperatures.add(stage.temperature().get());
					}
					prevStage = stage;
				}
			}
			//assign start temperatures if required and if not, then check all temperatures are the same as per profiles
			if(startTemperatures == null)
			{
				startTemperatures = temperatures;
			}
			else
			{
				// List equality compares order as well as values, so the same temperatures in
				// another order count as different.
				if(!startTemperatures.equals(temperatures))
				{
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns the overlap of all profiles' melt temperature spans, the largest minimum and the
	 * smallest maximum; e.g. spans 60 to 95 and 65 to 90 give (65, 90). With no profiles the pair
	 * is (-infinity, +infinity), a profile with no melt stages makes get(0) throw
	 * IndexOutOfBoundsException, and spans that don't overlap give a start above the end.
	 */
	public static Pair<Double, Double> meltCurvesGetCommonTemperatureRange(Profile profile)
	{
		Set<Profile> uniqueProfiles = profile.getUniqueConstantProfiles();
		double startTemperature = Double.NEGATIVE_INFINITY;
		double endTemperature = Double.POSITIVE_INFINITY;
		for(Profile subProfile : uniqueProfiles)
		{
			List<Double> temperatures = new LinkedList<Double>();
			for(Phase phase : subProfile.phases().get())
			{
				Stage prevStage = null;
				for(Stage stage : phase.stages().get())
				{
					if(stage.annotations().get().containsKey("MELT_ACQUISITIONS"))
					{
						if(prevStage != null)
						{
							temperatures.add(prevStage.temperature().get());
						}
						temperatures.add(stage.temperature().get());
					}
					else if(stage.annotations().get().containsKey(Stage.MELT_STEP_ACQUISITION))
					{
						if(prevStage != null)
						{
							temperatures.add(prevStage.temperature().get());
						}
						temperatures.add(stage.temperature().get());
					}
					prevStage = stage;
				}
			}
			// Sorting lets the first and last entries serve as this profile's minimum and maximum.
			Collections.sort(temperatures);
			startTemperature = Math.max(startTemperature, temperatures.get(0));
			endTemperature = Math.min(endTemperature, temperatures.get(temperatures.size()-1));
		}
		return new Pair<Double, Double>(startTemperature, endTemperature);
	}
	
    /**
     * Reads melt data for one well: MELT_ACQUISITIONS stages give every RAMP acquisition, with x
     * from the setpoint or the measured temperature as useSetpoint chooses, and
     * MELT_STEP_ACQUISITION stages give HOLD acquisitions at the stage's set temperature. Unlike
     * the amplification curves, all acquisitions at an index are kept and points from all phases
     * are merged.
     */
    public static List<Vec> meltCurve(Profile profile, Acquisitions acquisitions, Dye dye, Set<Dye> excludedDyes, int wellIndex, boolean useSetpoint)
	{	
		// Set up an array the standard expected size (maybe not the same number of indices, but a good guess)
		List<Vec> ret = new ArrayList<Vec>(100);
		
		int i = 0;
		
		for (Phase phase : profile.getProfileForWell(wellIndex).phases().get())
		{
			int j = 0;
			for (Stage stage : phase.stages().get())
			{
				if (stage.annotations().get().containsKey("MELT_ACQUISITIONS"))
				{
					for(Acquisition acquisition : acquisitions.contents(dye, excludedDyes, new AcquisitionIndex(wellIndex, i, j, StageState.RAMP)))
					{
						// Construct the vector and add it to the array
						ret.add(Vecs.xy(useSetpoint ? acquisition.getSetpoint() : acquisition.getTemperature(), acquisition.getLevel()));
					}
				}
				else if(stage.annotations().get().containsKey(Stage.MELT_STEP_ACQUISITION))
				{
					for(Acquisition acquisition : acquisitions.contents(dye, excludedDyes, new AcquisitionIndex(wellIndex, i, j, StageState.HOLD)))
					{
						// Construct the vector and add it to the array
						ret.add(Vecs.xy(stage.temperature().get(), acquisition.getLevel()));
					}
				}
				j++;
			}
			i++;
		}
		// Sorting by x merges ramp and step points into one ascending curve, which resample
		// depends on.
		Collections.sort(ret, new Comparator<Vec>()
		{
			public int compare(Vec v1, Vec v2)
			{
				return Double.compare(v1.x(), v2.x());
			}
		});
		
		return ret;
		
	}
	
    /**
     * Returns the stage's cycling-acquisition number, or -1 when it is absent or not an integer;
     * callers treat -1 as not a cycling stage.
     */
    public static int cycle(Stage stage)
	{
		return extractNumber(stage, "CYCLING_ACQUISITION");		
	}
    
    /**
     * Parses CYCLE_INDEX the same way, giving -1 when absent or unparsable.
     */
    public static int cycleIndex(Stage stage)
	{
		return extractNumber(stage, "CYCLE_INDEX");		
	}
    
    /**
     * Parses CYCLE_STAGE_INDEX the same way, giving -1 when absent or unparsable.
     */
    public static int cycleStageIndex(Stage stage)
	{
		return extractNumber(stage, "CYCLE_STAGE_INDEX");		
	}
	
	/**
	 * Looks up the key in the stage's annotations and parses it as an int: "12" gives 12, while a
	 * missing key or text such as "abc" gives -1. A stored "-1" can't be told apart from a missing
	 * key.
	 */
	private static int extractNumber(Stage stage, String key)
	{
		int ret = -1;
		String cycle = stage.annotations().get().get(key);
		if (cycle != null)
		{
			try
			{
				ret = Integer.parseInt(cycle);
			}
			catch(NumberFormatException ex)
			{
				//just initialise as -1.
			}
		}
		return ret;
	}
	
}
