package com.norratro.pcr.view.profile;

import static org.tornetro.vector.Vecs.xy;

import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.AcquisitionRequest;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.experiment.MultiExperiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.ProfileComparator;
import com.norratro.pcr.profile.Stage;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.vector.Vec;

/**
 * Calculates series required to plot a profile
 * 
 */
public class ProfileToSeriesCalculation implements Calculation<List<ScatterData>> {
	
	/**
	 * Default outer acquisition stroke. It is drawn wider than the inner stroke, 5 against 3, so
	 * the inner line leaves a 1-pixel rim of the outer color on each side.
	 */
	private static final BasicStroke ACQUISITION_OUTER_STROKE =
		new BasicStroke(5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	private static final BasicStroke ACQUISITION_INNER_STROKE =
		new BasicStroke(3f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	/**
	 * Outer rim color for acquisition lines. The two-argument makeSeries always uses this color
	 * and the static strokes, whatever was passed to the constructor.
	 */
	private static final Color ACQUISITION_OUTER_COLOR = Color.red.darker();
	
	/** Stroke for outer line of acquisition phases */
	private final BasicStroke acquisitionOuterStroke;
	
	/** Stroke for inner line of acquisition phases */
	private final BasicStroke acquisitionInnerStroke;
	
	/** Color for lines */
	private final Color lineColor;
	
	/** Experiment for which profile comes */
	private final Prop<? extends Experiment> experiment;
	
	/** Set of sources. */
	private Set<Changeable> src;

	/** Acquisition painter, if any. */
	private final Prop<? extends AcquisitionPainter> painter;

	/**
	 * Create
	 * 
	 * @param experiment Experiment for which profile comes
	 */
	public ProfileToSeriesCalculation(Prop<? extends Experiment> experiment) {
		// A null painter sends calculate() down the per-profile path, which draws every
		// acquisition with the profile index as key and the default temperature color.
		this(experiment, null, ACQUISITION_OUTER_STROKE,
				ACQUISITION_INNER_STROKE, PCR.TEMPERATURE_COLOR);
	}

	/**
	 * Create
	 * 
	 * @param experiment Experiment for which profile comes
	 * @param painter Painter for acquisition boxes, if any (or no acquisitions
	 *            drawn). Should usually be prop from the view panel which this
	 *            calculation feeds.
	 * @param acquisitionOuterStroke Stroke for outer line of acquisition
	 *            phases
	 * @param acquisitionInnerStroke Stroke for inner line of acquisition
	 *            phases
	 * @param lineColor Line color
	 */
	public ProfileToSeriesCalculation(Prop<? extends Experiment> experiment, 
			Prop<? extends AcquisitionPainter> painter, 
			BasicStroke acquisitionOuterStroke,
			BasicStroke acquisitionInnerStroke, Color lineColor) {
		this.experiment = experiment;
		this.painter = painter;

		// Identity semantics register each prop once by reference, even where equals would match
		// them. The set is wrapped as unmodifiable so callers of getSources cannot change the
		// sources.
		Set<Changeable> mutableSrc = new IdentityHashSet<Changeable>();
		mutableSrc.add(experiment);
		if (painter != null) {
			mutableSrc.add(painter);
		}
		this.src = Collections.unmodifiableSet(mutableSrc);
		this.acquisitionOuterStroke = acquisitionOuterStroke;
		this.acquisitionInnerStroke = acquisitionInnerStroke;
		this.lineColor = lineColor;
	}
	
	/**
	 * @see org.tornetro.calculation.Calculation#getSources()
	 */
	@Override
	public Set<? extends Changeable> getSources() {
		return src;
	}

	/**
	 * Builds the series for one profile of one experiment. An empty list comes back when the
	 * experiment, its stages for the profile or its run is null. With a painter set, p and
	 * profileIndex are ignored and the whole profile of exp is drawn: one series set if it is
	 * constant, otherwise one set for each unique constant profile.
	 */
	private List<ScatterData> calculate(Experiment exp, Profile p,
			int profileIndex) {
		if (exp == null) {
			return new ArrayList<ScatterData>(0);
		}
		CList<Stage> stages = exp.stages(p);
		if (stages == null) {
			return new ArrayList<ScatterData>(0);
		} else if (exp.run().get() != null) {
			// Every curve starts at the run's initial temperature at time zero, so the run, its
			// summary and its settings must all be non-null here.
			double temperature = exp.run().get().summary().get()
					.initialTemperature().get();
			double singleDur = exp.run().get().expectedSingleAcquisitionTime()
					.get();
			boolean fullHoldAcquisitions = exp.run().get().settings().get()
					.useFullHoldAcquisitions().get();
			if (painter == null) {
				return makeSeries(temperature, stages, singleDur, profileIndex,
						fullHoldAcquisitions);
			} else {
				// The painter path reads exp.profile() afresh instead of using p. When calculate()
				// loops over several constant profiles with a painter, each call therefore returns
				// the series for all of them.
				if (exp.profile().get().isConstantProfile()) {
					return makeSeries(temperature, exp.profile().get()
							.phases().get(), singleDur, painter,
							acquisitionOuterStroke, acquisitionInnerStroke,
							lineColor, fullHoldAcquisitions);
				} else {
					// Break down non-constant profiles into component parts
					List<ScatterData> result = new LinkedList<ScatterData>();
					for (Profile constantProfile : exp.profile().get()
							.getUniqueConstantProfiles()) {
						result.addAll(makeSeries(temperature, constantProfile
								.phases().get(), singleDur, painter,
								acquisitionOuterStroke, acquisitionInnerStroke,
								lineColor, fullHoldAcquisitions));
					}
					return result;
				}
			}
		} else {
			return new LinkedList<ScatterData>();
		}
	}

	/**
	 * @see org.tornetro.calculation.Calculation#calculate()
	 */
	@Override
	public List<ScatterData> calculate() {
		// Entry point. It returns an empty list for a null experiment or a null profile.
		Experiment exp = experiment.get();
		if (exp == null) {
			return new ArrayList<ScatterData>(0);
		} else {

			List<ScatterData> result = new LinkedList<ScatterData>();
			if (exp.profile().get() != null) {

				Set<Profile> pSet = exp.profile().get()
						.getUniqueConstantProfiles();

				// Without a painter, a MultiExperiment draws each distinct profile once, in list
				// order. Profiles that the ProfileComparator treats as equal are skipped, so
				// profileIndex counts only new profiles. For example, profiles A, B, A give
				// indices 0 and 1.
				if (painter == null && exp instanceof MultiExperiment) {
					int profileIndex = 0;
					CList<? extends Experiment> list = ((MultiExperiment) exp)
							.experiments().get();
					Set<Profile> used = new TreeSet<Profile>(
							new ProfileComparator());
					for (Experiment orExperiment : list) {
						// This value is never used. The same setting is read again inside
						// calculate(exp, p, index), which also needs a non-null run. This line
						// reads it only when the run is non-null.
						boolean fullHoldAcquisitions = orExperiment.run().get() != null
								&& orExperiment.run().get()
								.settings().get().useFullHoldAcquisitions()
								.get();
						Profile p = orExperiment.profile().get();
						boolean wasNew = used.add(p);
						if (wasNew) {
							result.addAll(calculate(orExperiment, p,
									profileIndex));
							profileIndex++;
						}
					}
				} else if (pSet.size() == 1) {
					// Deal with one profile
					for (Profile p : pSet) {
						// A single constant profile uses key -1, which matches the key makeSeries
						// gives the temperature line when a painter is set.
						result.addAll(calculate(exp, p, -1));
					}
				} else {
					// Deal with multiple constant profiles
					int profileIndex = 0;
					for (Profile p : pSet) {
						result.addAll(calculate(exp, p, profileIndex));
						profileIndex++;
					}
				}
			}
			return result;
		}
	}
	
	/**
	 * Estimates the time at which each stage completes.
	 * 
	 * @param initialTemp Initial temperature of lid and block before first
	 *            stage
	 * @param stages Stages for which completion times are required
	 * @param singleDur Time for a single acquisition, in minutes
	 * @param fullHoldAcquisitions True if single hold acquisitions take place
	 *            during the hold instead of after it
	 * @return Completion time of each stage, in the order of the stages
	 */
	public static final List<Double> estimateStageCompletionTimes(
			double initialTemp, List<Stage> stages, double singleDur, boolean fullHoldAcquisitions) {
		// Times accumulate from zero, so each entry is cumulative minutes, not a per-stage
		// duration.
		List<Double> results = new LinkedList<Double>();
		double currentTemp = initialTemp;
		double currentTime = 0d;
		for (Stage stage : stages) {
			double temp = stage.temperature().get();
			double rate = stage.rate().get();
			double durationMin = Math.abs(temp - currentTemp) / rate;
			AcquisitionRequest acq = stage.acquisitionRequest().get();
			currentTemp = temp;
			currentTime += durationMin;
			currentTime += stage.hold().get();
			
			// Continuous acquisitions add no time because they overlap the ramp or the hold.
			if (acq.rampMode().get() == AcquisitionMode.SINGLE) {
			currentTime += singleDur;
			}
			
			if (acq.holdMode().get() == AcquisitionMode.SINGLE && !fullHoldAcquisitions) {
				currentTime += singleDur;
			}
			results.add(currentTime);
		}

		return results;
	}

	

	/**
	 * Creates series for a profile.
	 * 
	 * @param initialTemp Initial temperature of lid and block before first
	 *            phase
	 * @param phases Phases for which series are required
	 * @param singleDur Time for a single acquisition, in minutes
	 * @param painter Prop to paint acquisitions
	 * @param acquisitionOuterStroke Stroke for outer line of acquisitions
	 * @param acquisitionInnerStroke Stroke for inner line of acquisitions
	 * @param lineColor Color for line
	 * @param fullHoldAcquisitions True if single hold acquisitions take place
	 *            during the hold instead of after it
	 * @return List of series
	 */
	public static final List<ScatterData> makeSeries(double initialTemp,
			List<Phase> phases, double singleDur,
			Prop<? extends AcquisitionPainter> painter,
			BasicStroke acquisitionOuterStroke,
			BasicStroke acquisitionInnerStroke, Color lineColor,
			boolean fullHoldAcquisitions) {

		// Works in two passes over the same stages. The first pass builds the temperature line.
		// The second rebuilds the timeline to place the acquisition boxes. Both must add the same
		// time increments, or the boxes drift off the line.
		List<ScatterData> result = new LinkedList<ScatterData>();

		// List of control points, each an X,Y point
		List<Vec> tempPoints = new LinkedList<Vec>();

		// Control points and acquisition boxes in list
		double currentTemp = initialTemp;
		double currentTime = 0d;
		tempPoints.add(xy(currentTime, currentTemp));
		for (Phase phase : phases) {
			for (Stage stage : phase.stages().get()) {
				double temp = stage.temperature().get();
				double rate = stage.rate().get();
				double durationMin = Math.abs(temp - currentTemp) / rate;
				AcquisitionRequest acq = stage.acquisitionRequest().get();
				currentTemp = temp;
				currentTime += durationMin;
				// Each stage adds two points: the end of the ramp and the end of the hold plus any
				// single acquisitions. This gives a flat segment over the hold.
				tempPoints.add(xy(currentTime, currentTemp));
				currentTime += stage.hold().get();
				
				if (acq.rampMode().get() == AcquisitionMode.SINGLE) {
				currentTime += singleDur;
				}
				
				
				if (acq.holdMode().get() == AcquisitionMode.SINGLE && !fullHoldAcquisitions) {
					currentTime += singleDur;
				}
				
				tempPoints.add(xy(currentTime, currentTemp));
			}
		}
		// Series for the temperature line
		result.add(ScatterDataDefault.line(-1, tempPoints,
				lineColor));

		// The timeline is reset for the second pass, which places acquisition segments.
		currentTemp = initialTemp;
		currentTime = 0d;
		// acquisitionIndex counts every acquisition in the profile. The per-PhaseType map counts
		// acquisitions within each phase type. Both advance even when the painter chooses not to
		// draw, so the indices stay stable when acquisitions are hidden.
		int acquisitionIndex = 0;
		Map<PhaseType, Integer> phaseTypeAcquisitionIndices =
			new TreeMap<PhaseType, Integer>();
		for (Phase phase : phases) {
			PhaseType phaseType = phase.phaseType();
			if (!phaseTypeAcquisitionIndices.containsKey(phaseType)) {
				// The map is only created here, but the counts carry on across later phases of the
				// same type, so each count is per type and not per phase.
				phaseTypeAcquisitionIndices.put(phaseType, 0);
			}
			for (Stage stage : phase.stages().get()) {
				double temp = stage.temperature().get();
				double rate = stage.rate().get();
				double durationMin = Math.abs(temp - currentTemp) / rate;
				AcquisitionRequest acq = stage.acquisitionRequest().get();

				// A continuous ramp acquisition spans the whole ramp, from the previous
				// temperature to the target.
				if (acq.rampMode().get() == AcquisitionMode.CONTINUOUS) {
					List<Vec> acquisitionPoints = new LinkedList<Vec>();
					acquisitionPoints.add(xy(currentTime, currentTemp));
					currentTime += durationMin;
					currentTemp = temp;
					acquisitionPoints.add(xy(currentTime, currentTemp));

					// Series for actual acquisition points
					if (painter.get() == null
							|| painter.get()
									.shouldDraw(
											acquisitionIndex,
											phaseType,
											phaseTypeAcquisitionIndices
													.get(phaseType))) {
						// A null painter value gives -1 as the selection key, the same key as the
						// temperature line.
						int selectionIndex = painter.get() == null ? -1
								: painter.get().selectionIndex(
										acquisitionIndex,
										phaseType,
										phaseTypeAcquisitionIndices
												.get(phaseType));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints,
								ACQUISITION_OUTER_COLOR,
								acquisitionOuterStroke));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints, PCR.ACQUISITION_COLOR,
								acquisitionInnerStroke));
					}
					acquisitionIndex++;
					phaseTypeAcquisitionIndices.put(phaseType,
							phaseTypeAcquisitionIndices.get(phaseType) + 1);

				} else if (acq.rampMode().get() == AcquisitionMode.SINGLE) {
					// A single ramp acquisition starts once the target temperature is reached and
					// lasts singleDur. This matches the extra time added in the first pass.
					List<Vec> acquisitionPoints = new LinkedList<Vec>();
					currentTime += durationMin;
					currentTemp = temp;
					acquisitionPoints.add(xy(currentTime, currentTemp));
					currentTime += singleDur;
					acquisitionPoints.add(xy(currentTime, currentTemp));

					// Series for actual acquisition points
					if (painter.get() == null
							|| painter.get()
									.shouldDraw(
											acquisitionIndex,
											phaseType,
											phaseTypeAcquisitionIndices
													.get(phaseType))) {
						int selectionIndex = painter.get() == null ? -1
								: painter.get().selectionIndex(
										acquisitionIndex,
										phaseType,
										phaseTypeAcquisitionIndices
												.get(phaseType));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints,
								ACQUISITION_OUTER_COLOR,
								acquisitionOuterStroke));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints, PCR.ACQUISITION_COLOR,
								acquisitionInnerStroke));
					}
					acquisitionIndex++;
					phaseTypeAcquisitionIndices.put(phaseType,
							phaseTypeAcquisitionIndices.get(phaseType) + 1);
				} else {
					currentTime += durationMin;
					currentTemp = temp;
				}

				if (acq.holdMode().get() == AcquisitionMode.CONTINUOUS) {
					List<Vec> acquisitionPoints = new LinkedList<Vec>();
					acquisitionPoints.add(xy(currentTime, currentTemp));
					currentTime += stage.hold().get();
					acquisitionPoints.add(xy(currentTime, currentTemp));

					// Series for actual acquisition points
					if (painter.get() == null
							|| painter.get()
									.shouldDraw(
											acquisitionIndex,
											phaseType,
											phaseTypeAcquisitionIndices
													.get(phaseType))) {
						int selectionIndex = painter.get() == null ? -1
								: painter.get().selectionIndex(
										acquisitionIndex,
										phaseType,
										phaseTypeAcquisitionIndices
												.get(phaseType));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints,
								ACQUISITION_OUTER_COLOR,
								acquisitionOuterStroke));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints, PCR.ACQUISITION_COLOR,
								acquisitionInnerStroke));
					}
					acquisitionIndex++;
					phaseTypeAcquisitionIndices.put(phaseType,
							phaseTypeAcquisitionIndices.get(phaseType) + 1);

				} else if (acq.holdMode().get() == AcquisitionMode.SINGLE) {
					List<Vec> acquisitionPoints = new LinkedList<Vec>();
					// During the hold it adds no time beyond the hold. After the hold it adds
					// singleDur, as the first pass does.
					if (fullHoldAcquisitions) {
						// Acquisition spans the whole hold
						acquisitionPoints.add(xy(currentTime, currentTemp));
						currentTime += stage.hold().get();
						acquisitionPoints.add(xy(currentTime, currentTemp));
					} else {
						// Acquisition follows the hold
						currentTime += stage.hold().get();

						acquisitionPoints.add(xy(currentTime, currentTemp));
						currentTime += singleDur;
						acquisitionPoints.add(xy(currentTime, currentTemp));
					}

					// Series for actual acquisition points
					if (painter.get() == null
							|| painter.get()
									.shouldDraw(
											acquisitionIndex,
											phaseType,
											phaseTypeAcquisitionIndices
													.get(phaseType))) {
						int selectionIndex = painter.get() == null ? -1
								: painter.get().selectionIndex(
										acquisitionIndex,
										phaseType,
										phaseTypeAcquisitionIndices
												.get(phaseType));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints,
								ACQUISITION_OUTER_COLOR,
								acquisitionOuterStroke));
						result.add(ScatterDataDefault.line(selectionIndex,
								acquisitionPoints, PCR.ACQUISITION_COLOR,
								acquisitionInnerStroke));
					}
					acquisitionIndex++;
					phaseTypeAcquisitionIndices.put(phaseType,
							phaseTypeAcquisitionIndices.get(phaseType) + 1);
				} else {
					currentTime += stage.hold().get();
				}
			}
		}

		return result;
	}
	
	/**
	 * Creates series for a list of stages.
	 * 
	 * @param initialTemp Initial temperature of lid and block before first
	 *            stage
	 * @param stages Stages for which series are required
	 * @param singleDur Time for a single acquisition, in minutes
	 * @param profileIndex Index used as key for all series
	 * @param fullHoldAcquisitions True if single hold acquisitions take place
	 *            during the hold instead of after it
	 * @return List of series
	 */
	public static final List<ScatterData> makeSeries(double initialTemp, 
			List<Stage> stages, double singleDur, int profileIndex,
			boolean fullHoldAcquisitions) {

		// Variant with no painter. Every series uses profileIndex as its key, so all lines of one
		// profile share one key. The colors and strokes are the class defaults.
		List<ScatterData> result = new LinkedList<ScatterData>();

		// List of control points, each an X,Y point
		List<Vec> tempPoints = new LinkedList<Vec>();

		// Control points and acquisition boxes in list
		double currentTemp = initialTemp;
		double currentTime = 0d;
		tempPoints.add(xy(currentTime, currentTemp));
		for (Stage s : stages) {
			double temp = s.temperature().get();
			double rate = s.rate().get();
			double durationMin = Math.abs(temp - currentTemp) / rate;
			AcquisitionRequest acq = s.acquisitionRequest().get();
			currentTemp = temp;
			currentTime += durationMin;
			tempPoints.add(xy(currentTime, currentTemp));
			currentTime += s.hold().get();
			
			if (acq.rampMode().get() == AcquisitionMode.SINGLE) {
			currentTime += singleDur;
			}
			
			if (acq.holdMode().get() == AcquisitionMode.SINGLE && !fullHoldAcquisitions) {
				currentTime += singleDur;
			}
			
			tempPoints.add(xy(currentTime, currentTemp));
		}
		// Series for the temperature line
		result.add(ScatterDataDefault.line(profileIndex, tempPoints,
				PCR.TEMPERATURE_COLOR));

		currentTemp = initialTemp;
		currentTime = 0d;
		// The second pass mirrors the first pass's time increments. Any change to the time model
		// must be made in both passes and in estimateStageCompletionTimes.
		for (Stage s : stages) {
			double temp = s.temperature().get();
			double rate = s.rate().get();
			double durationMin = Math.abs(temp - currentTemp) / rate;
			AcquisitionRequest acq = s.acquisitionRequest().get();

			if (acq.rampMode().get() == AcquisitionMode.CONTINUOUS) {
				List<Vec> acquisitionPoints = new LinkedList<Vec>();
				acquisitionPoints.add(xy(currentTime, currentTemp));
				currentTime += durationMin;
				currentTemp = temp;
				acquisitionPoints.add(xy(currentTime, currentTemp));

				// Series for actual acquisition points
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, ACQUISITION_OUTER_COLOR, 
						ACQUISITION_OUTER_STROKE));
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, PCR.ACQUISITION_COLOR, 
						ACQUISITION_INNER_STROKE));
				
			} else if (acq.rampMode().get() == AcquisitionMode.SINGLE) {
				List<Vec> acquisitionPoints = new LinkedList<Vec>();
				currentTime += durationMin;
				currentTemp = temp;
				acquisitionPoints.add(xy(currentTime, currentTemp));
				currentTime += singleDur;
				acquisitionPoints.add(xy(currentTime, currentTemp));

				// Series for actual acquisition points
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, ACQUISITION_OUTER_COLOR, 
						ACQUISITION_OUTER_STROKE));
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, PCR.ACQUISITION_COLOR, 
						ACQUISITION_INNER_STROKE));
			} else {
				currentTime += durationMin;
				currentTemp = temp;
			}
			
			if (acq.holdMode().get() == AcquisitionMode.CONTINUOUS) {
				List<Vec> acquisitionPoints = new LinkedList<Vec>();
				acquisitionPoints.add(xy(currentTime, currentTemp));
				currentTime += s.hold().get();
				acquisitionPoints.add(xy(currentTime, currentTemp));

				// Series for actual acquisition points
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, ACQUISITION_OUTER_COLOR, 
						ACQUISITION_OUTER_STROKE));
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, PCR.ACQUISITION_COLOR, 
						ACQUISITION_INNER_STROKE));
			} else if (acq.holdMode().get() == AcquisitionMode.SINGLE) {
				List<Vec> acquisitionPoints = new LinkedList<Vec>();

				// This choice also decides whether singleDur was added in the first pass, so the
				// two must stay consistent.
				if (fullHoldAcquisitions) {
					// Acquisition spans the whole hold
					acquisitionPoints.add(xy(currentTime, currentTemp));
					currentTime += s.hold().get();
					acquisitionPoints.add(xy(currentTime, currentTemp));
				} else {
					// Acquisition follows the hold
					currentTime += s.hold().get();
					
					acquisitionPoints.add(xy(currentTime, currentTemp));
					currentTime += singleDur;
					acquisitionPoints.add(xy(currentTime, currentTemp));
				}
				// Series for actual acquisition points
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, ACQUISITION_OUTER_COLOR, 
						ACQUISITION_OUTER_STROKE));
				result.add(ScatterDataDefault.line(profileIndex, 
						acquisitionPoints, PCR.ACQUISITION_COLOR, 
						ACQUISITION_INNER_STROKE));
			} else {
				currentTime += s.hold().get();
			}
		}

		return result;
	}
}
