package com.norratro.pcr.analysis.endpoint.impl;

import com.norratro.maths.interval.integer.IntegerIntervalDefault;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.algo.endpointpolar.PolarEndpointCalling;
import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.analysis.endpoint.EndpointResponse;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.wells.PCRTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.graph.threshold.RadiusThreshold;
import org.tornetro.graph.threshold.impl.AngleThresholdDefault;
import org.tornetro.graph.threshold.impl.RadiusThresholdDefault;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.Values;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.info.Illustrated;

/**
 * Defines settings for doing endpoint analysis of an experiment.
 * 
 * @see PolarEndpointCalling
 * @see CurvePair
 */
public class EndpointAnalysisSettings extends BeanDefault implements
	AnalysisSettings, Illustrated
{

	/*
	 * Thresholds for endpoint calling
	 */

	/**
	 * Minimum angle for a sample to count as not negative for channel 1
	 */
	private final Prop<AngleThreshold> minAngle = editable(AngleThreshold.class,
		"minAngle", new AngleThresholdDefault("Min. Angle", 30.0));

	/**
	 * Maximum angle for a sample to count as not negative for channel 1
	 */
	private final Prop<AngleThreshold> maxAngle = editable(AngleThreshold.class,
		"maxAngle", new AngleThresholdDefault("Max. Angle", 60.0));

	/**
	 * Minimum radius for a sample to count as not negative
	 */
	private final Prop<RadiusThreshold> minRadius =
		editable(RadiusThreshold.class, "minRadius",
			new RadiusThresholdDefault("Min. Radius", 0.1));

	/*
	 * Settings for how endpoint responses are generated
	 */

	/**
	 * Cycles earlier than this are ignored as noise
	 */
	private final Prop<Integer> earlyCycleStart = create("earlyCycleStart",
		Integer.valueOf(3), Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL,
			Integer.valueOf(0)));

	/**
	 * Number of cycles after earlyCycleStart that are used to get an early
	 * fluorescence value
	 */
	private final Prop<Integer> earlyCycleCount = create("earlyCycleCount",
		Integer.valueOf(3), Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL,
			Integer.valueOf(1)));

	/**
	 * Target for channel 1
	 */
	private final Prop<PCRTarget> target1;

	/**
	 * Target for channel 2
	 */
	private final Prop<PCRTarget> target2;

	/**
	 * Number of cycles from the end of data over which average fluorescence value
	 * is calculated to give an endpoint response
	 */
	private final Prop<Integer> endpointCycleCount = create("endpointCycleCount",
		Integer.valueOf(3), Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL,
			Integer.valueOf(1)));

	/**
	 * True if the amplification ratio should be used to get the endpoint response
	 * rather than the absolute fluorescence value.
	 */
	private final Prop<Boolean> useAmplificationRatio =
		editable("useAmplificationRatio", Boolean.valueOf(false));

	/**
	 * Samples to exclude from analysis
	 */
	private final Prop<AnalysisExclusionList> exclusions =
		editable(AnalysisExclusionList.class, "exclusions",
			new AnalysisExclusionList());

	/**
	 * Icon for the settings
	 */
	Prop<ImmutableIcon> illustration = create("illustration", ImmutableIcon
		.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "endpoint")));

	/**
	 * All the thresholds that can be adjusted in the settings
	 */
	private final ListProp<Object> thresholds =
		createList(Object.class, "thresholds", new CListCalculated(
			new AllThresholdsCalculation()));

	/**
	 * Registers every property with the bean. The thresholds, targets, ratio flag and icon are
	 * then tagged NO_DISPLAY, so the generic bean view leaves them out and they are edited through
	 * other views.
	 */
	public EndpointAnalysisSettings()
	{

		minAngle.features().putMetadata(
			"org.tornetro.view.bean.impl.NO_DISPLAY");
		maxAngle.features().putMetadata(
			"org.tornetro.view.bean.impl.NO_DISPLAY");
		minRadius.features().putMetadata(
			"org.tornetro.view.bean.impl.NO_DISPLAY");
		illustration.features().putMetadata(
			"org.tornetro.view.bean.impl.NO_DISPLAY");
		useAmplificationRatio.features().putMetadata(
			"org.tornetro.view.bean.impl.NO_DISPLAY");

		// The targets are created in the constructor rather than at their declaration, with a null
		// initial value cast to Bean so the typed editable overload is chosen. They stay null
		// until a target is assigned.
		target1 = editable(PCRTarget.class, "target1", (Bean) null);
		target2 = editable(PCRTarget.class, "target2", (Bean) null);

		target1.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		target2.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<ImmutableIcon> illustration()
	{
		return illustration;
	}

	/**
	 * Make a new analysis for the given experiment
	 * 
	 * @param experiment
	 * @return {@link Analysis} for the experiment
	 */
	@Override
	public Analysis makeAnalysis(Experiment experiment)
	{
		return new EndpointAnalysis(experiment, this, "Endpoint");
	}

	/**
	 * Get endpoint responses from a list of curves
	 * 
	 * @param curves
	 * @param analysisProgress
	 * @param cancellationRequested
	 * @return {@link ListAnalysisResult}
	 */
	public ListAnalysisResult<Object, EndpointResponse> extractEndpointResponses(
		List<CurvePair> curves, ListAnalysis.AnalysisProgressListener analysisProgress,
		AtomicBoolean cancellationRequested)
	{

		// Settings are read once, before the loop, so every curve in one run uses the same cycle
		// ranges even if the properties are edited while the run is in progress.
		int earlyCycleStart_ = earlyCycleStart().get();
		int earlyCycleCount_ = earlyCycleCount().get();
		int endpointCycleCount_ = endpointCycleCount().get();
		boolean useAmplificationRatio_ = useAmplificationRatio().get();
		String algorithmName = "Endpoint Analysis";

		List<Problem> warnings = new ArrayList<Problem>();

		// Repeats the bounds that the property value checks enforce, so a value that got past them
		// fails the whole run instead of reaching the interval or the calling code.
		if ((earlyCycleStart_ < 0) || (earlyCycleCount_ < 1)
			|| (endpointCycleCount_ < 1))
		{
			return ListAnalysisResult.failResult(
				"Cycle start and/or counts invalid", algorithmName);
		}

		// Built from a start and a count. With the defaults, start 3 and count 3, this covers
		// three cycles beginning at cycle 3.
		IntegerIntervalDefault earlyCycles =
			new IntegerIntervalDefault(earlyCycleStart_, earlyCycleCount_);

		TaskThrottle throttle = new TaskThrottle();
		List<EndpointResponse> responses =
			new ArrayList<EndpointResponse>(curves.size());
		int total = curves.size();
		// Output is kept index-aligned with the input, so a null curve pair yields a null response
		// at the same position rather than being skipped.
		for (int i = 0; i < total; i++)
		{
			CurvePair curves_ = curves.get(i);
			if (curves_ == null)
			{
				responses.add(null);
				continue;
			}

			EndpointResponse response;
			try
			{
				response =
					PolarEndpointCalling.extractEndpointResponse(curves_, earlyCycles,
						endpointCycleCount_, useAmplificationRatio_);
			}
			catch (IllegalArgumentException e)
			{
				// Any IllegalArgumentException from one curve is treated as an out-of-range
				// early-cycle interval, and the whole list fails. The sample number is one-based,
				// so index 0 is reported as sample 1.
				return ListAnalysisResult.failResult(
					"Specified early cycles are not in cycle range for sample "
						+ (i + 1), algorithmName);
			}

			responses.add(response);

			// Progress is reported after each item, so it reaches 1.0 on the last one. With 4
			// curves it reports 0.25, 0.5, 0.75 and 1.0. Cancellation is only checked after an
			// item is finished, and then no partial results are returned.
			analysisProgress.progress((double) (i + 1) / (double) total);
			if (cancellationRequested.get())
			{
				return ListAnalysisResult.cancellationResult(algorithmName);
			}
			// Called once per item, so a long list periodically gives other work a chance to run.
			throttle.throttle();
		}

		// Success result with no summary value and a warnings list that is always empty here.
		return new ListAnalysisResult<Object, EndpointResponse>(null, responses,
			warnings, true);

	}

	/**
	 * Get endpoint calls from a list of endpoint responses
	 * 
	 * @param responses
	 * @param analysisProgress
	 * @param cancellationRequested
	 * @return {@link ListAnalysisResult}
	 */
	public ListAnalysisResult<Object, EndpointCall> callEndpointResponses(
		List<EndpointResponse> responses, ListAnalysis.AnalysisProgressListener analysisProgress,
		AtomicBoolean cancellationRequested)
	{

		// Threshold values are read once per run. Angles are in degrees, and the radius is passed
		// through unchanged.
		double minAngle_ = minAngle().get().angleInDegrees().get();
		double maxAngle_ = maxAngle().get().angleInDegrees().get();
		double minRadius_ = minRadius().get().radius().get();
		String algorithmName = "Endpoint Analysis";

		List<Problem> warnings = new ArrayList<Problem>();

		TaskThrottle throttle = new TaskThrottle();
		List<EndpointCall> results = new ArrayList<EndpointCall>(responses.size());
		int total = responses.size();
		// Null responses become null calls at the same index, so calls line up with the responses
		// and curves they came from.
		for (int i = 0; i < responses.size(); i++)
		{
			EndpointResponse response = responses.get(i);
			if (response == null)
			{
				results.add(null);
				continue;
			}

			EndpointCall result =
				PolarEndpointCalling.callEndpointResponse(response, minAngle_,
					maxAngle_, minRadius_);
			results.add(result);

			analysisProgress.progress((double) (i + 1) / (double) total);
			if (cancellationRequested.get())
			{
				return ListAnalysisResult.cancellationResult(algorithmName);
			}
			throttle.throttle();
		}

		return new ListAnalysisResult<Object, EndpointCall>(null, results,
			warnings, true);
	}

	/**
	 * Minimum angle for a sample to count as not negative for channel 1
	 * 
	 * @return Prop
	 */
	public Prop<AngleThreshold> minAngle()
	{
		return minAngle;
	}

	/**
	 * Maximum angle for a sample to count as not negative for channel 1
	 * 
	 * @return Prop
	 */
	public Prop<AngleThreshold> maxAngle()
	{
		return maxAngle;
	}

	/**
	 * Minimum radius for a sample to count as not negative
	 * 
	 * @return Prop
	 */
	public Prop<RadiusThreshold> minRadius()
	{
		return minRadius;
	}

	/**
	 * Target for channel 1
	 * 
	 * @return Prop
	 */
	public Prop<PCRTarget> target1()
	{
		return target1;
	}

	/**
	 * Target for channel 2
	 * 
	 * @return Prop
	 */
	public Prop<PCRTarget> target2()
	{
		return target2;
	}

	/**
	 * Cycles earlier than this are ignored as noise
	 * 
	 * @return Prop
	 */
	public Prop<Integer> earlyCycleStart()
	{
		return earlyCycleStart;
	}

	/**
	 * Number of cycles after earlyCycleStart that are used to get an early
	 * fluorescence value
	 * 
	 * @return Prop
	 */
	public Prop<Integer> earlyCycleCount()
	{
		return earlyCycleCount;
	}

	/**
	 * Number of cycles from the end of data over which average fluorescence value
	 * is calculated to give an endpoint response
	 * 
	 * @return Prop
	 */
	public Prop<Integer> endpointCycleCount()
	{
		return endpointCycleCount;
	}

	/**
	 * All the thresholds that can be adjusted in the settings
	 * 
	 * @return CList
	 */
	public ListProp<Object> thresholds()
	{
		return thresholds;
	}

	/**
	 * True if the amplification ratio should be used to get the endpoint response
	 * rather than the absolute fluorescence value.
	 * 
	 * @return Prop
	 */
	public Prop<Boolean> useAmplificationRatio()
	{
		return useAmplificationRatio;
	}

	/**
	 * Samples to exclude from analysis
	 * 
	 * @return Prop
	 */
	public Prop<AnalysisExclusionList> exclusions()
	{
		return exclusions;
	}

	/**
	 * {@link PathStep} to the thresholds property
	 */
	public static final PathStep<EndpointAnalysisSettings, CList<Object>> toThresholds =
		new PathStep<EndpointAnalysisSettings, CList<Object>>()
		{
			@Override
			public Prop<CList<Object>> transform(EndpointAnalysisSettings source)
			{
				return source.thresholds();
			}
		};

	/**
	 * {@link PathStep} to the minAngle property
	 */
	public static final PathStep<EndpointAnalysisSettings, AngleThreshold> toMinAngle =
		new PathStep<EndpointAnalysisSettings, AngleThreshold>()
		{
			@Override
			public Prop<AngleThreshold> transform(EndpointAnalysisSettings source)
			{
				return source.minAngle();
			}
		};

	/**
	 * {@link PathStep} to the maxAngle property
	 */
	public static final PathStep<EndpointAnalysisSettings, AngleThreshold> toMaxAngle =
		new PathStep<EndpointAnalysisSettings, AngleThreshold>()
		{
			@Override
			public Prop<AngleThreshold> transform(EndpointAnalysisSettings source)
			{
				return source.maxAngle();
			}
		};

	/**
	 * {@link PathStep} to the minRadius property
	 */
	public static final PathStep<EndpointAnalysisSettings, RadiusThreshold> toMinRadius =
		new PathStep<EndpointAnalysisSettings, RadiusThreshold>()
		{
			@Override
			public Prop<RadiusThreshold> transform(EndpointAnalysisSettings source)
			{
				return source.minRadius();
			}
		};

	/**
	 * {@link PathStep} to the target1 property
	 */
	public static final PathStep<EndpointAnalysisSettings, PCRTarget> toTarget1 =
		new PathStep<EndpointAnalysisSettings, PCRTarget>()
		{
			@Override
			public Prop<PCRTarget> transform(EndpointAnalysisSettings source)
			{
				return source.target1();
			}
		};

	/**
	 * {@link PathStep} to the target2 property
	 */
	public static final PathStep<EndpointAnalysisSettings, PCRTarget> toTarget2 =
		new PathStep<EndpointAnalysisSettings, PCRTarget>()
		{
			@Override
			public Prop<PCRTarget> transform(EndpointAnalysisSettings source)
			{
				return source.target2();
			}
		};

	/**
	 * {@link PathStep} to the earlyCycleStart property
	 */
	public static final PathStep<EndpointAnalysisSettings, Integer> toEarlyCycleStart =
		new PathStep<EndpointAnalysisSettings, Integer>()
		{
			@Override
			public Prop<Integer> transform(EndpointAnalysisSettings source)
			{
				return source.earlyCycleStart();
			}
		};

	/**
	 * {@link PathStep} to the earlyCycleCount property
	 */
	public static final PathStep<EndpointAnalysisSettings, Integer> toEarlyCycleCount =
		new PathStep<EndpointAnalysisSettings, Integer>()
		{
			@Override
			public Prop<Integer> transform(EndpointAnalysisSettings source)
			{
				return source.earlyCycleCount();
			}
		};

	/**
	 * {@link PathStep} to the endpointCycleCount property
	 */
	public static final PathStep<EndpointAnalysisSettings, Integer> toEndpointCycleCount =
		new PathStep<EndpointAnalysisSettings, Integer>()
		{
			@Override
			public Prop<Integer> transform(EndpointAnalysisSettings source)
			{
				return source.endpointCycleCount();
			}
		};

	/**
	 * {@link PathStep} to the useAmplificationRatio property
	 */
	public static final PathStep<EndpointAnalysisSettings, Boolean> toUseAmplificationRatio =
		new PathStep<EndpointAnalysisSettings, Boolean>()
		{
			@Override
			public Prop<Boolean> transform(EndpointAnalysisSettings source)
			{
				return source.useAmplificationRatio();
			}
		};

	/**
	 * {@link PathStep} to the exclusions property
	 */
	public static final PathStep<EndpointAnalysisSettings, AnalysisExclusionList> toExclusions =
		new PathStep<EndpointAnalysisSettings, AnalysisExclusionList>()
		{
			@Override
			public Prop<AnalysisExclusionList> transform(EndpointAnalysisSettings source)
			{
				return source.exclusions();
			}
		};

	// -------------------------------------------------------------------------------
	// SUBCLASSES
	//

	/**
	 * Calculation for everything in {@link EndpointAnalysisSettings#thresholds()}
	 * 
	 */
	private class AllThresholdsCalculation implements Calculation<List<Object>>
	{

		/**
		 * Unmodifiable set of the 3 threshold Props
		 */
		private Set<Prop<?>> sourceProps;

		/**
		 * Construct a calculation with the threshold Props as its sources.
		 * 
		 */
		public AllThresholdsCalculation()
		{
			// The sources are held in an identity set, so the Props are matched by reference
			// rather than by equals. It is wrapped unmodifiable before being handed out through
			// getSources.
			IdentityHashSet<Prop<?>> checkedSources = new IdentityHashSet<Prop<?>>();
			checkedSources.add(minAngle);
			checkedSources.add(maxAngle);
			checkedSources.add(minRadius);
			sourceProps = Collections.unmodifiableSet(checkedSources);
		}

		@Override
		public List<Object> calculate()
		{
			// Returns a new list on every call, in the fixed order minAngle, maxAngle, minRadius.
			// It holds the current threshold objects, not the Props.
			List<Object> result = new LinkedList<Object>();
			result.add(minAngle.get());
			result.add(maxAngle.get());
			result.add(minRadius.get());
			return result;
		}

		@Override
		public Set<Prop<?>> getSources()
		{
			return sourceProps;
		}

	}

}
