package com.norratro.pcr.profile.cycling.impl;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.impl.AcquisitionRequestDefault;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.impl.StageDefault;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.comparison.Filters;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.Values;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;

/**
 * A class which describes a complex phase for a thermal cycler, 
 * using a list of stages with given temperature, time and ramprate
 */
public class CyclingPlatePhase extends BeanDefault implements Phase
{
	/**
	 * Name of the property representing a name of the phase
	 */
	public static final PropName<String> NAME = PropName.create(String.class, "name");
	
	/**
	 * Name of the property representing a number of cycles along with the list of stages.
	 */
	public static final PropName<Integer> CYCLE_COUNT = PropName.create(Integer.class, "cycleCount");
	
	/**
	 * Number of cycles making up this program, has a range of 1-200
	 */
	private Prop<Integer> cycleCount = this.<Integer>create("cycleCount", 45, 
			Values.range(Filters.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1), 
			Filters.comparison(ComparisonType.LESS_THAN_OR_EQUAL, 200)));
	
	/**
	 * The list of stages within each cycle to be added to the final stage list of this phase
	 */
	private ListProp<CyclingPlateSegment> cycleSegments = editableList(CyclingPlateSegment.class, "cycleSegments");
	
	/**
	 * An internal proxy list which specifies the full cycle list (all stages for all cycles), calculated from {@link #cycleCount} and {@link #cycleSegments}
	 */
	private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new AllStagesCalculation());
	
	/**
	 * The full stage list for this cycling profile, made of the stages in
	 * {@link #cycleSegments} repeated for each cycle
	 */
	private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);
	
	/**
	 * User/system string used to provide a common handle for this phase
	 */
	private Prop<String> name = editable("name", "Cycling Program");
	
	/**
	 * Describes the program
	 */
	ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>()
	{
	
		@Override
		public String calculate(List<? extends Changeable> sources)
		{
			String output = cycleCount().get() + " cycles of ";
			CList<CyclingPlateSegment> segments = cycleSegments().get();
			if (segments.isEmpty())
			{
				return output + "no stages";
			}

			// True only before the first segment, so " to " goes between temperatures and never in
			// front; e.g. 95 and 60 give "45 cycles of 95.00C to 60.00C" if twoDP prints two
			// decimals.
			boolean fromFound = true;
			
			for (CyclingPlateSegment plateSegment : segments)
			{
				if (!fromFound)
				{
					output += " to ";	
				}
				output += GeneralUtils.twoDP(plateSegment.targetTemperature().get()) + "C";
				fromFound = false;
			}

			return output;
		}
	};
	
	/**
	 * Describes the program
	 */
	private Prop<String> description = listCalculated(String.class, "description", descriptionCalc, cycleCount, cycleSegments);
	
	/**
	 * True if this phase is locked
	 */
	private final Prop<Boolean> locked = editable("locked", false);
	
	/**
	 * Path step for the cycle segment list
	 */
	public static final PathStep<CyclingPlatePhase, CList<CyclingPlateSegment>> toCycleSegments = new PathStep<CyclingPlatePhase, CList<CyclingPlateSegment>>()
	{
		@Override
		public Prop<CList<CyclingPlateSegment>> transform(CyclingPlatePhase parent)
		{
			return parent.cycleSegments();
		}
	};
	
	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects)
	{
		
	}
	
	@Override
	public Prop<Boolean> locked()
	{
		return locked;
	}
	
	/**
	 * The list of stages within each cycle to be added to the final stage list of this phase
	 */
	public ListProp<CyclingPlateSegment> cycleSegments()
	{
		return cycleSegments;
	}
	
	/**
	 * The full stage list for this cycling profile, made of the stages in
	 * {@link #cycleSegments} repeated for each cycle
	 */
	@Override
	public ListProp<Stage> stages()
	{
		return stages;
	}
	
	/**
	 * User/system string used to provide a common handle for this phase
	 */
	@Override
	public Prop<String> name()
	{
		return name;
	}
	
	/**
	 * Describes the program
	 */
	@Override
	public Prop<String> description()
	{
		return description;
	}
	
	/**
	 * Number of cycles making up this program, has a range of 1-200
	 */
	@Override
	public Prop<Integer> cycleCount()
	{
		return cycleCount;
	}
	
	@Override
	public String toString()
	{
		return name().get();
	}

	@Override
	public void applySummary(DeviceSummary summary, DeviceRunSettings resultSettings)
	{
		// Clamping runs in two passes: temperatures first, then ramp rates, because the direction
		// of each ramp depends on the clamped temperatures.
		double maxRate = summary.maximumHeatingRate().get();
		double maxCoolRate = summary.maximumCoolingRate().get();
		double maxHold = summary.maximumHoldTemperature().get();
		double minHold = summary.minimumHoldTemperature().get();

		// Limit target temperatures to the supported range
		CList<CyclingPlateSegment> segments = cycleSegments.get();
		// With no segments there is nothing to clamp, and the ramp pass would index an empty list.
		if (segments.isEmpty())
		{
			return;
		}
		for (CyclingPlateSegment segment : segments)
		{
			double target = segment.targetTemperature().get();
			
			// The 0.0001 tolerance keeps values within rounding noise of a limit from being
			// rewritten and firing needless change events.
			if (target > maxHold + 0.0001)
			{
				segment.targetTemperature().set(maxHold);
			}
			
			if (target < minHold - 0.0001)
			{
				segment.targetTemperature().set(minHold);
			}
			
			// The secondary target is clamped to the same hold range, so stepped temperatures from
			// temperatureForCycle stay inside it too.
			double secondaryTarget = segment.secondaryTargetTemperature().get();
			
			if (secondaryTarget > maxHold + 0.0001)
			{
				segment.secondaryTargetTemperature().set(maxHold);
			}
			
			if (secondaryTarget < minHold - 0.0001)
			{
				segment.secondaryTargetTemperature().set(minHold);
			}
		}
		
		for (int i = 0; i < segments.size(); i++)
		{
			CyclingPlateSegment segment = segments.get(i);
			// The first segment ramps from the last one, since cycles repeat back to back; with
			// one segment it compares against itself and is treated as cooling.
			double prevTemperature = i == 0 ? segments.get(segments.size() - 1).targetTemperature().get() : segments.get(i - 1).targetTemperature().get();
			double segTemperature = segment.targetTemperature().get();
			double segRampRate = segment.rampRate().get();
			// Equal temperatures count as cooling, so the cooling limit applies when there is no
			// ramp.
			if (segTemperature > prevTemperature)
			{
				if (segRampRate > maxRate + 0.0001)
				{
					segment.rampRate().set(maxRate);
				}
			}
			else
			{
				if (segRampRate > maxCoolRate + 0.0001)
				{
					segment.rampRate().set(maxCoolRate);
				}
			}
		}
	}
	
	/**
	 * Expands cycleSegments into cycleCount repetitions; recalculated whenever either source in
	 * getSources changes.
	 */
	private class AllStagesCalculation implements Calculation<List<Stage>>
	{
		private Set<Prop<?>> sourceProps;
		
		public AllStagesCalculation()
		{
			IdentityHashSet<Prop<?>> sources = new IdentityHashSet<Prop<?>>();
			sources.add(cycleCount);
			sources.add(cycleSegments);
			// Source set is identity-based, so the props themselves are tracked rather than their
			// values.
			this.sourceProps = Collections.<Prop<?>>unmodifiableSet(sources);
			
			// Requests and annotation maps are built once and shared by every stage this
			// calculation makes.
			cyclingAcquire = new AcquisitionRequestDefault(AcquisitionMode.NONE, AcquisitionMode.SINGLE);
			meltAcquire = new AcquisitionRequestDefault(AcquisitionMode.CONTINUOUS, AcquisitionMode.NONE);
			dontAcquire = new AcquisitionRequestDefault();
			fullStageAcquire = new AcquisitionRequestDefault(AcquisitionMode.CONTINUOUS, AcquisitionMode.CONTINUOUS);
			plainAnnotations = new HashMap<String, String>();
			plainAnnotations.put("CYCLE_INDEX", "0");
			plainAnnotations.put("CYCLE_STAGE_INDEX", "0");
			cyclingAnnotations = new HashMap<String, String>();
			cyclingAnnotations.put("CYCLING_ACQUISITION", "0");
			cyclingAnnotations.put("CYCLE_INDEX", "0");
			cyclingAnnotations.put("CYCLE_STAGE_INDEX", "0");
			meltAnnotations = new HashMap<String, String>();
			meltAnnotations.put("MELT_ACQUISITIONS", "TRUE");
			meltAnnotations.put("CYCLE_INDEX", "0");
			meltAnnotations.put("CYCLE_STAGE_INDEX", "0");
		}
		
		private AcquisitionRequestDefault fullStageAcquire;
		private AcquisitionRequestDefault cyclingAcquire;
		private AcquisitionRequestDefault meltAcquire;
		private AcquisitionRequestDefault dontAcquire;
		private Map<String, String> plainAnnotations;
		private Map<String, String> cyclingAnnotations;
		private Map<String, String> meltAnnotations;
		
		@Override
		public List<Stage> calculate()
		{
			// Reads cycleCount directly; it is one of the declared sources, so changes trigger
			// recalculation.
			int cycles = cycleCount.get();
			// Negative counts give an empty list rather than an error; the cycleCount range
			// normally keeps it at 1 to 200.
			if (cycles < 0)
			{
				cycles = 0;
			}
			
			// Output size is cycleCount times segment count, e.g. 45 cycles of 3 segments gives
			// 135 stages.
			List<Stage> out = new LinkedList<Stage>();
			
			for (int c = 0; c < cycles; c++)
			{
				// Cycle numbers in annotations are one-based while the stage index within a cycle
				// is zero-based; the cycling acquisition number equals the cycle number.
				cyclingAnnotations.put("CYCLING_ACQUISITION", Integer.toString(c + 1));
				plainAnnotations.put("CYCLE_INDEX", Integer.toString(c + 1));
				cyclingAnnotations.put("CYCLE_INDEX", Integer.toString(c + 1));
				meltAnnotations.put("CYCLE_INDEX", Integer.toString(c + 1));
				int i = 0;
				for (CyclingPlateSegment cyclingStage : cycleSegments)
				{
					// These maps are mutated in place for each stage, so StageDefault must copy
					// them, or every stage would end up with the last cycle and stage indices.
					plainAnnotations.put("CYCLE_STAGE_INDEX", Integer.toString(i));
					cyclingAnnotations.put("CYCLE_STAGE_INDEX", Integer.toString(i));
					meltAnnotations.put("CYCLE_STAGE_INDEX", Integer.toString(i));
					CyclingPlateAcquisitionMode acquisitionMode = cyclingStage.acquisitionMode().get();
					
					AcquisitionRequestDefault acquisitionRequest;
					Map<String, String> annotations;
					if (acquisitionMode == CyclingPlateAcquisitionMode.CYCLING)
					{
						acquisitionRequest = cyclingAcquire;
						annotations = cyclingAnnotations;
					}
					else if (acquisitionMode == CyclingPlateAcquisitionMode.MELT)
					{
						acquisitionRequest = meltAcquire;
						annotations = meltAnnotations;
					}
					else if (acquisitionMode == CyclingPlateAcquisitionMode.FULL_STAGE)
					{
						// Full-stage acquisition carries the plain annotations, with no cycling or
						// melt marker.
						acquisitionRequest = fullStageAcquire;
						annotations = plainAnnotations;
					}
					else
					{
						acquisitionRequest = dontAcquire;
						annotations = plainAnnotations;
					}

					// Cycle index passed here is zero-based, matching temperatureForCycle.
					double adjustedTemperature = cyclingStage.temperatureForCycle(c);

					out.add(new StageDefault(
							adjustedTemperature, 
							cyclingStage.rampRate().get(),
							cyclingStage.holdTime().get(), 
							acquisitionRequest, annotations));
					
					i++;
				}
			}

			return out;
		}

		@Override
		public Set<Prop<?>> getSources()
		{
			return sourceProps;
		}
	}

	@Override
	public PhaseType phaseType()
	{
		return PhaseType.CYCLE;
	}

	@Override
	public boolean assessesCompatibility()
	{
		return false;
	}

	@Override
	public List<Problem> assessCompatibility(Phase previousPhase)
	{
		// Compatibility is not assessed for this phase type
		return new LinkedList<Problem>();
	}

	@Override
	public void adaptForRunSettingsUpdate(
			DeviceRunSettingsUpdateResults updateResults)
	{
		
	}
}
