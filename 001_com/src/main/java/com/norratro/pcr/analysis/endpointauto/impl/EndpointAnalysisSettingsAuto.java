/*
 * Holds the editable settings for an automatic endpoint analysis as bean properties, and runs the
 * two list stages that use them. extractEndpointResponses turns curve pairs into endpoint
 * responses through PolarEndpointCallingAuto, using the early-cycle window, the endpoint cycle
 * count and the amplification flag. callEndpointResponses then turns those responses into calls,
 * using either this object's angle and radius thresholds or default props supplied by the caller.
 * Both stages give one output entry per input entry, put null where the input is null, report
 * progress and check the shared cancel flag after each non-null item. The static PathStep
 * constants let path-based code reach each property, and a calculated list gathers the three own
 * thresholds for display.
 */
package com.norratro.pcr.analysis.endpointauto.impl;

import com.norratro.maths.interval.integer.IntegerIntervalDefault;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.algo.endpointpolarauto.PolarEndpointCallingAuto;
import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.EndpointResponseAuto;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.analysis.endpointauto.ClusterPresenceSpecification;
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
 * Default implementation of an endpoint analysis settings
 *
 */
public class EndpointAnalysisSettingsAuto extends BeanDefault implements
		AnalysisSettings, Illustrated 
{
	/**
	 * Own angle and radius thresholds. callEndpointResponses uses them only when
	 * useDefaultThresholds is false, and the constructor hides them from the generic bean view.
	 */
	private final Prop<AngleThreshold> minAngle = editable(AngleThreshold.class, "minAngle",
			new AngleThresholdDefault("Min. Angle", 30.0));
	private final Prop<AngleThreshold> maxAngle = editable(AngleThreshold.class, "maxAngle",
			new AngleThresholdDefault("Max. Angle", 60.0));
	private final Prop<RadiusThreshold> minRadius = editable(RadiusThreshold.class, "minRadius",
			new RadiusThresholdDefault("Min. Radius", 0.1));
	/**
	 * True by default. While it is true, callEndpointResponses ignores minAngle, maxAngle and
	 * minRadius and reads the thresholds and amplification ratio passed in by the caller.
	 */
	private final Prop<Boolean> useDefaultThresholds = editable("useDefaultThresholds",Boolean.TRUE);
	/** Holds the expected clusters for the experiment */
	private final Prop<ClusterPresenceSpecification> expectedClusters = editable(
			ClusterPresenceSpecification.class, "expectedClusters",
			new ClusterPresenceSpecification());
	/**
	 * Start of the early-cycle window, kept at 0 or more by its comparison value. It is passed
	 * with earlyCycleCount to IntegerIntervalDefault when responses are extracted.
	 */
	private final Prop<Integer> earlyCycleStart = create("earlyCycleStart", 3,
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0) );
	/**
	 * Size of the early-cycle window, kept at 1 or more.
	 */
	private final Prop<Integer> earlyCycleCount = create("earlyCycleCount", 3,
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1) );
	/**
	 * Assigned in the constructor with a null default, unlike the properties created where they
	 * are declared.
	 */
	private final Prop<PCRTarget> target1;
	private final Prop<PCRTarget> target2;
	/**
	 * Passed straight to extractEndpointResponse, and kept at 1 or more.
	 */
	private final Prop<Integer> endpointCycleCount = create("endpointCycleCount", 3,
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1) );
	/**
	 * Passed to extractEndpointResponse as ampRatio. Calling reads the caller's
	 * defaultUseAmplification instead of this flag.
	 */
	private final Prop<Boolean> useAmplificationRatio = editable("useAmplificationRatio",false);
	
	/** Holds exclusions to use for the analysis */
	private final Prop<AnalysisExclusionList> exclusions = editable(AnalysisExclusionList.class, "exclusions",
		new AnalysisExclusionList());

	/** The illustration of these settings */
	Prop<ImmutableIcon> illustration = create("illustration", 
			ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "endpoint")));
	
	/**
	 * Adds NO_DISPLAY metadata to the thresholds, the illustration, the amplification flag and
	 * both targets so the generic bean view leaves them out. The targets are created before their
	 * metadata is added because the final fields must be assigned before features() can be called
	 * on them.
	 */
	public EndpointAnalysisSettingsAuto()
	{
		minAngle.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		maxAngle.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minRadius.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		useAmplificationRatio.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		
		// The cast to Bean decides which editable overload receives the null default.
		target1 = editable(PCRTarget.class, "target1", (Bean) null);
		target2 = editable(PCRTarget.class, "target2", (Bean) null);
		
		target1.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		target2.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	}
	
	
	/**
	 * The Illustration of the settings
	 */
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}
	
	/**
	 * Each call builds a new EndpointAnalysisAuto that keeps a reference to this settings object.
	 */
	@Override
	public Analysis makeAnalysis(Experiment experiment){
		return new EndpointAnalysisAuto(experiment, this);
	}


	/**
	 * Try to extract endpoint responses from curve pairs
	 * 
	 * @param curvePairs The curve pairs to extract from
	 * @param listener The progress listener
	 * @param cancel Whether to cancel
	 * @return The endpoint response, or a failure/cancellation result
	 */
	public ListAnalysisResult<Object, EndpointResponseAuto> extractEndpointResponses(
			List<CurvePairAuto> curvePairs, ListAnalysis.AnalysisProgressListener listener,
			AtomicBoolean cancel) 
	{
		// The four settings are read once, so the whole run uses one set of values.
		int ecs = earlyCycleStart().get();
		int ecc = earlyCycleCount().get();
		int eec = endpointCycleCount().get();
		boolean ampRatio = useAmplificationRatio().get();

		ArrayList<Problem> warnings = new ArrayList<Problem>();
		
		// Repeats the property constraints as a guard. For example, earlyCycleCount 0 returns a
		// fail result here before any pair is processed.
		if (ecs < 0 || ecc < 1 || eec < 1)
			return ListAnalysisResult.failResult("Cycle start and/or counts invalid", "Endpoint Analysis");
		
		// Make an interval of the early cycles
		IntegerIntervalDefault earlyCycles = new IntegerIntervalDefault(ecs, ecc);
		// throttle() is called once after each non-null pair, after progress has been reported.
		TaskThrottle throttle = new TaskThrottle();
		
		// The output stays index-aligned with curvePairs. A null pair adds a null entry and skips
		// the progress report, the cancel check and the throttle. An empty input returns a success
		// result with an empty list.
		List<EndpointResponseAuto> result = new ArrayList<EndpointResponseAuto>(curvePairs.size());
		int n = curvePairs.size();
		for (int i = 0; i < n; i++)
		{
			CurvePairAuto o = curvePairs.get(i);
			
			if (o == null)
			{
				result.add(null);
			}
			else
			{
				try 
				{
					// An IllegalArgumentException from extraction is reported as early cycles
					// outside the pair's cycle range. The whole run fails and earlier responses
					// are dropped. The message gives a 1-based number, so index 4 is reported as
					// sample 5.
					result.add(PolarEndpointCallingAuto.extractEndpointResponse(o, earlyCycles, eec, ampRatio));
				} catch (IllegalArgumentException e)
				{
					return ListAnalysisResult.failResult("Specified early cycles are not in cycle range for sample " + (i + 1),"Endpoint Analysis");
				}
			
				// Progress & any cancellation
				listener.progress(((double) (i + 1)) / n);
				// Cancellation is checked only after an item is finished, and any responses
				// already made are discarded. Progress is (i+1)/n, so the third of four pairs
				// reports 0.75.
				if (cancel.get()) return ListAnalysisResult.cancellationResult("Endpoint Analysis");
				throttle.throttle();
			}
		}

		// Return the result
		return new ListAnalysisResult<Object, EndpointResponseAuto>(
				null, result, warnings, true);
	}
	
	
	/**
	 * Try to make endpoint calls, given the endpoint responses
	 * 
	 * @param endpointResponses The endpoint responses to call
	 * @param listener The progress listener
	 * @param cancel Whether to cancel
	 * @param defaultMinAngle Minimum angle used when default thresholds are in use
	 * @param defaultMaxAngle Maximum angle used when default thresholds are in use
	 * @param defaultMinRadius Minimum radius used when default thresholds are in use
	 * @param defaultUseAmplification Whether the default ratio applies to the amplified or the non-amplified side
	 * @param defaultAmplificationRatio The default amplification ratio
	 * @return The endpoint calls, or a failure/cancellation result
	 */
	public ListAnalysisResult<Object, EndpointCallAuto> callEndpointResponses(
			List<EndpointResponseAuto> endpointResponses,
			ListAnalysis.AnalysisProgressListener listener, AtomicBoolean cancel, 
			Prop<AngleThreshold> defaultMinAngle, Prop<AngleThreshold> defaultMaxAngle, 
			Prop<RadiusThreshold> defaultMinRadius, Prop<Boolean> defaultUseAmplification, 
			Prop<Double> defaultAmplificationRatio) 
	{
		// Get thresholds - either from these settings, or from the defaults
		double mina = (useDefaultThresholds.get() ? defaultMinAngle : minAngle()).get().angleInDegrees().get();
		// Each threshold comes from the caller's default prop when useDefaultThresholds is true,
		// and otherwise from this object's own prop. Angles are read in degrees and the radius as
		// a plain value.
		double maxa = (useDefaultThresholds.get() ? defaultMaxAngle : maxAngle()).get().angleInDegrees().get();
		double minr = (useDefaultThresholds.get() ? defaultMinRadius : minRadius()).get().radius().get();
		
		// Both ratios stay at 1 when the own thresholds are in use. With defaults, the ratio goes
		// on the amplified side if defaultUseAmplification is true and on the non-amplified side
		// if it is false. For example, ratio 2.0 with the flag false gives amplified 1 and
		// nonAmplified 2.0.
		double amplified = 1;
		double nonAmplified = 1;
		if (useDefaultThresholds.get() && defaultUseAmplification.get()) {
			amplified = defaultAmplificationRatio.get();
			nonAmplified = 1;
		}
		if (useDefaultThresholds.get() && !defaultUseAmplification.get()) {
			amplified = 1;
			nonAmplified = defaultAmplificationRatio.get();
		}
		ArrayList<Problem> warnings = new ArrayList<Problem>();
		TaskThrottle throttle = new TaskThrottle();
		
		// Index-aligned with endpointResponses, with null entries passed through as null.
		List<EndpointCallAuto> result = new ArrayList<EndpointCallAuto>(endpointResponses.size());
		int n = endpointResponses.size();
		for (int i = 0; i < n; i++)
		{
			EndpointResponseAuto o = endpointResponses.get(i);
			if (o == null)
			{
				result.add(null);
			}
			else
			{
				// Unlike in extraction, exceptions from callEndpointResponse are not caught here
				// and reach the caller.
				result.add(PolarEndpointCallingAuto.callEndpointResponse(o,
						mina, maxa, minr, amplified, nonAmplified));
			
				// Progress & any cancellation
				listener.progress(((double) (i + 1)) / n);
				// Completed calls are discarded on cancellation, just as in extraction.
				if (cancel.get()) return ListAnalysisResult.cancellationResult("Endpoint Analysis");
				throttle.throttle();
			}
		}

		// Return the result
		return new ListAnalysisResult<Object, EndpointCallAuto>(
				null, result, warnings, true);
	}

	public Prop<AngleThreshold> minAngle() {
		return minAngle;
	}

	public Prop<AngleThreshold> maxAngle() {
		return maxAngle;
	}

	public Prop<RadiusThreshold> minRadius() {
		return minRadius;
	}

	public Prop<PCRTarget> target1() {
		return target1;
	}

	public Prop<PCRTarget> target2() {
		return target2;
	}

	public Prop<Integer> earlyCycleStart() {
		return earlyCycleStart;
	}

	public Prop<Integer> earlyCycleCount() {
		return earlyCycleCount;
	}

	public Prop<Integer> endpointCycleCount() {
		return endpointCycleCount;
	}
	
	/* -- Allows display of thresholds in certain places -- */
	
	private final ListProp<Object> thresholds = createList(Object.class,
			"thresholds", new CListCalculated<Object>(new AllThresholdsCalculation()));

	/**
	 * Get a list of all thresholds related to this analysis
	 * 
	 * @return The list of thresholds
	 */
	public ListProp<Object> thresholds()
	{
		// Backed by a CListCalculated driven by AllThresholdsCalculation, so its contents follow
		// the three own threshold props.
		return thresholds;
	}
	
	/** Gives access to thresholds list prop */
	public static final PathStep<EndpointAnalysisSettingsAuto, CList<Object>> toThresholds = new PathStep<EndpointAnalysisSettingsAuto, CList<Object>>()
	{
		@Override
		public Prop<CList<Object>> transform(
				EndpointAnalysisSettingsAuto settings) {
			return settings.thresholds();
		}
	};
	
	/** Calculates all thresholds relevant to this analysis */
	private class AllThresholdsCalculation implements Calculation<List<Object>> {

		/**
		 * The props whose changes trigger a recalculation. The set is built once and wrapped
		 * unmodifiable.
		 */
		private Set<Prop<?>> sourceProps;
		
		public AllThresholdsCalculation() {
			// An identity set, so membership compares Prop instances by reference.
			IdentityHashSet<Prop<?>> s = new IdentityHashSet<Prop<?>>();
			
			// Reads outer fields while thresholds is being initialised. This works because
			// minAngle, maxAngle and minRadius are declared earlier and so are already assigned.
			s.add(minAngle);
			s.add(maxAngle);
			s.add(minRadius);
			
			sourceProps = java.util.Collections.unmodifiableSet(s);
		}

		@Override
		public List<Object> calculate() {
			// Returns a fresh list on each call in the order min angle, max angle, min radius.
			// These are always the own thresholds, never the caller's defaults.
			List<Object> thresholds = new LinkedList<Object>();
						
			thresholds.add(minAngle.get());
			thresholds.add(maxAngle.get());
			thresholds.add(minRadius.get());
			
			return thresholds;
		}

		@Override
		public Set<Prop<?>> getSources() {
			return sourceProps;
		}};

	public static final PathStep<EndpointAnalysisSettingsAuto, AngleThreshold> toMinAngle = new PathStep<EndpointAnalysisSettingsAuto, AngleThreshold>() {

		@Override
		public Prop<AngleThreshold> transform(EndpointAnalysisSettingsAuto from) {
			return from.minAngle();
		}
	};

	public static final PathStep<EndpointAnalysisSettingsAuto, AngleThreshold> toMaxAngle = new PathStep<EndpointAnalysisSettingsAuto, AngleThreshold>() {

		@Override
		public Prop<AngleThreshold> transform(EndpointAnalysisSettingsAuto from) {
			return from.maxAngle();
		}
	};

	/**
	 * Reaches the expected-cluster specification, which has no use elsewhere in this class.
	 */
	public static final PathStep<EndpointAnalysisSettingsAuto, ClusterPresenceSpecification> toExpectedClusters = new PathStep<EndpointAnalysisSettingsAuto, ClusterPresenceSpecification>() {

		@Override
		public Prop<ClusterPresenceSpecification> transform(
				EndpointAnalysisSettingsAuto from) {
			return from.expectedClusters();
		}
	};
	

	public static final PathStep<EndpointAnalysisSettingsAuto, RadiusThreshold> toMinRadius = new PathStep<EndpointAnalysisSettingsAuto, RadiusThreshold>() {

		@Override
		public Prop<RadiusThreshold> transform(EndpointAnalysisSettingsAuto from) {
			return from.minRadius();
		}
	};
	

	public static final PathStep<EndpointAnalysisSettingsAuto, PCRTarget> toTarget1 = new PathStep<EndpointAnalysisSettingsAuto, PCRTarget>() {

		@Override
		public Prop<PCRTarget> transform(EndpointAnalysisSettingsAuto from) {
			return from.target1();
		}
	};
	

	public static final PathStep<EndpointAnalysisSettingsAuto, PCRTarget> toTarget2 = new PathStep<EndpointAnalysisSettingsAuto, PCRTarget>() {

		@Override
		public Prop<PCRTarget> transform(EndpointAnalysisSettingsAuto from) {
			return from.target2();
		}
	};
	

	public static final PathStep<EndpointAnalysisSettingsAuto, Integer> toEarlyCycleStart = new PathStep<EndpointAnalysisSettingsAuto, Integer>() {

		@Override
		public Prop<Integer> transform(EndpointAnalysisSettingsAuto from) {
			return from.earlyCycleStart();
		}
	};

	public static final PathStep<EndpointAnalysisSettingsAuto, Integer> toEarlyCycleCount = new PathStep<EndpointAnalysisSettingsAuto, Integer>() {

		@Override
		public Prop<Integer> transform(EndpointAnalysisSettingsAuto from) {
			return from.earlyCycleCount();
		}
	};


	public static final PathStep<EndpointAnalysisSettingsAuto, Integer> toEndpointCycleCount = new PathStep<EndpointAnalysisSettingsAuto, Integer>() {

		@Override
		public Prop<Integer> transform(EndpointAnalysisSettingsAuto from) {
			return from.endpointCycleCount();
		}
	};
	

	public static final PathStep<EndpointAnalysisSettingsAuto, Boolean> toUseAmplificationRatio = new PathStep<EndpointAnalysisSettingsAuto, Boolean>() {

		@Override
		public Prop<Boolean> transform(EndpointAnalysisSettingsAuto from) {
			return from.useAmplificationRatio();
		}
	};
	
	public static final PathStep<EndpointAnalysisSettingsAuto, Boolean> toUseDefaultThresholds = new PathStep<EndpointAnalysisSettingsAuto, Boolean>() {

		@Override
		public Prop<Boolean> transform(EndpointAnalysisSettingsAuto from) {
			return from.useDefaultThresholds();
		}
	};
	
	public Prop<Boolean> useAmplificationRatio() {
		return useAmplificationRatio;
	}
	
	public Prop<Boolean> useDefaultThresholds() {
		return useDefaultThresholds;
	}

	/**
	 * The Analysis exclusions
	 */
	public Prop<AnalysisExclusionList> exclusions() {
		return exclusions;
	}
	
	/**
	 * Reaches the exclusion list, which this class stores but does not read itself.
	 */
	public static final PathStep<EndpointAnalysisSettingsAuto, AnalysisExclusionList> toExclusions = 
			new PathStep<EndpointAnalysisSettingsAuto, AnalysisExclusionList>() {
		@Override
		public Prop<AnalysisExclusionList> transform(EndpointAnalysisSettingsAuto cas) {
			return cas.exclusions();
		}
	};

	/**
	 * Gives the expected clusters for the experiment
	 */
	public Prop<ClusterPresenceSpecification> expectedClusters() {
		return expectedClusters;
	}


}
