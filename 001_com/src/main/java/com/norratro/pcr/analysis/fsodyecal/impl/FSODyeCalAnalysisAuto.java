/*
 * Runs an automatic FSO dye calibration on an experiment's finished run and publishes the result,
 * state, progress and problems through read-only views of mutable props. The constructor derives
 * props from the experiment (spectral acquisitions, run state, profile, well count, run settings,
 * sample data). It builds a task on them whose response calls analyse with an interrupt flag.
 * analyse sums each well's cycling spectra into a total-intensity curve and fits three linear
 * segments to find each well's begin and end indices. It then gathers melt or cycling spectra and
 * hands everything to the settings' analyse method. dispose stops both executors.
 */
package com.norratro.pcr.analysis.fsodyecal.impl;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.SpectralAcquisitions;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.FSODeviceRunSettings;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.DyeCalSpec;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.dye.DyeScope;
import com.norratro.pcr.dye.DyeSource;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.wells.SampleData;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.problem.Problem.ProblemSeverity;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.SemVer;
import org.tornetro.view.info.Illustrated;

/**
 * Dye calibration analysis without any user interaction required
 * 
 */
public class FSODyeCalAnalysisAuto extends BeanDefault implements Analysis {

	/**
	 * Current state
	 */
	private final Prop<AnalysisState> stateMutable;
	/**
	 * Unmodifiable view handed to callers; only analyse writes the state, through stateMutable.
	 */
	private final Prop<AnalysisState> state;

	/**
	 * Progress, as fraction in range 0 - 1
	 */
	private final Prop<Double> progressMutable;
	/**
	 * Read-only view of progressMutable, which the calibration's progress listener updates with a
	 * fraction.
	 */
	private final Prop<Double> progress;

	/**
	 * Problems with the setup/result
	 */
	private final Prop<CList<Problem>> problems;
	/**
	 * Backing list wrapped by problems; analyse edits it through problems.get(), clearing it at
	 * the start of every pass.
	 */
	private final CList<Problem> problemsList;

	/**
	 * The experiment
	 */
	private final Prop<Experiment> experiment;

	/**
	 * Acquisitions for the whole run
	 */
	private final Prop<Acquisitions> acquisitions;
	/**
	 * Spectral acquisitions
	 */
	private final Prop<SpectralAcquisitions> fsoAcquisitions;

	/**
	 * Run settings for the device
	 */
	private final Prop<DeviceRunSettings> runSettings;

	/**
	 * Spectral run settings
	 */
	private final Prop<SpectralDeviceRunSettings> fsoRunSettings;
	/**
	 * The same runSettings filtered to the FSODeviceRunSettings class, exposed through
	 * reallyFSORunSettings().
	 */
	private final Prop<FSODeviceRunSettings> reallyFSORunSettings;

	/**
	 * Run state
	 */
	private final Prop<RunState> runState;

	/**
	 * Profile for the run
	 */
	private final Prop<Profile> profile;

	/**
	 * Analysis settings
	 */
	private final Prop<FSODyeCalAnalysisSettingsAuto> fsoDyeCalSettings;

	/**
	 * Settings
	 */
	private final Prop<AnalysisSettings> settings;

	/**
	 * The result, or null if not available
	 */
	private final Prop<FSODyeCalResultAuto> resultMutable;
	/**
	 * Read-only view of resultMutable; null until a pass publishes a calibration, and reset to
	 * null by a failed pass that was not interrupted.
	 */
	private final Prop<FSODyeCalResultAuto> result;

	/**
	 * Time of creation
	 */
	private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());

	/**
	 * Illustration
	 */
	private final Prop<ImmutableIcon> illustration;

	/**
	 * The count of wells on the device
	 */
	private final Prop<Integer> wellCount;
	/**
	 * Name of analysis
	 */
	private final Prop<String> name;
	/**
	 * Description of analysis
	 */
	private final Prop<String> description;

	/**
	 * Executor for updating analysis
	 */
	private final TaskExecutor taskExe;
	/**
	 * Executor for updating on experiment well count change
	 */
	private final SynchronousTaskExecutor wellUpdateExe;

	/**
	 * List of indices to the beginning of linear region of each curve.
	 */
	private final Prop<CList<Integer>> beginIndices;
	/**
	 * Per-well index of the end of the linear region, kept parallel to beginIndices: entry i of
	 * both lists belongs to well i.
	 */
	private final Prop<CList<Integer>> endIndices;

	/**
	 * Backing lists for the two index props; analyse refills them in well order on every pass.
	 */
	private final CList<Integer> beginIndicesList;
	private final CList<Integer> endIndicesList;

	/**
	 * List of summed total intensities per cycle for each well.
	 */
	private final Prop<CList<double[]>> amplificationCurves;
	/**
	 * Backing list of per-well curves, one double[] per well holding one summed value per cycle.
	 */
	private final CList<double[]> amplificationCurvesList;

	/**
	 * {@link PathStep} to the experiment
	 */
	public static final PathStep<FSODyeCalAnalysisAuto, Experiment> toExperiment = new PathStep<FSODyeCalAnalysisAuto, Experiment>() {
		@Override
		public Prop<Experiment> transform(FSODyeCalAnalysisAuto from) {
			return from.experiment();
		}
	};

	/**
	 * Used by the illustration prop and the resize executor to reach the calibration settings from
	 * this analysis.
	 */
	public static final PathStep<FSODyeCalAnalysisAuto, FSODyeCalAnalysisSettingsAuto> toFSODyeCalSettings = new PathStep<FSODyeCalAnalysisAuto, FSODyeCalAnalysisSettingsAuto>() {
		@Override
		public Prop<FSODyeCalAnalysisSettingsAuto> transform(FSODyeCalAnalysisAuto from) {
			return from.fsoDyeCalSettings();
		}
	};

	/**
	 * {@link PathStep} to the result
	 */
	public static final PathStep<FSODyeCalAnalysisAuto, FSODyeCalResultAuto> toResult = new PathStep<FSODyeCalAnalysisAuto, FSODyeCalResultAuto>() {
		@Override
		public Prop<FSODyeCalResultAuto> transform(FSODyeCalAnalysisAuto from) {
			return from.result();
		}
	};

	/**
	 * {@link PathStep} to the {@link CList} of amplification curves.
	 */
	public static final PathStep<FSODyeCalAnalysisAuto, CList<double[]>> toAmplificationCurves = new PathStep<FSODyeCalAnalysisAuto, CList<double[]>>() {
		@Override
		public Prop<CList<double[]>> transform(FSODyeCalAnalysisAuto from) {
			return from.amplificationCurves();
		}
	};

	/**
	 * {@link PathStep} to the {@link CList} of linear region begin indices.
	 */
	public static final PathStep<FSODyeCalAnalysisAuto, CList<Integer>> toBeginIndices = new PathStep<FSODyeCalAnalysisAuto, CList<Integer>>() {
		@Override
		public Prop<CList<Integer>> transform(FSODyeCalAnalysisAuto from) {
			return from.beginIndices();
		}
	};

	/**
	 * {@link PathStep} to the {@link CList} of linear region end indices.
	 */
	public static final PathStep<FSODyeCalAnalysisAuto, CList<Integer>> toEndIndices = new PathStep<FSODyeCalAnalysisAuto, CList<Integer>>() {
		@Override
		public Prop<CList<Integer>> transform(FSODyeCalAnalysisAuto from) {
			return from.endIndices();
		}
	};

	@Override
	public Prop<DateTime> creationTime() {
		return creationTime;
	}

	/**
	 * Creates an {@link FSODyeCalAnalysisAuto} with the given settings
	 * 
	 * @param fsoDyeCalAnalysisSettings
	 *            settings to use
	 * @param analysisName
	 *            default name to give to the analysis
	 */
	@Using( {"experiment", "settings", "name"})
	public FSODyeCalAnalysisAuto(Experiment experiment, FSODyeCalAnalysisSettingsAuto fsoDyeCalAnalysisSettings,
			String analysisName) {
		super();

		// Starts in PROCESSING with progress 0; the first analyse pass moves it to
		// WAITING_FOR_DATA, ERROR or UP_TO_DATE.
		stateMutable = PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
		state = addProp(ViewProp.unmodifiableProp("state", stateMutable));
		progressMutable = PropImmutable.editable("progressMutable", 0d);
		progress = addProp(ViewProp.unmodifiableProp("progress", progressMutable));

		// Both the mutable state and its view carry the "Do not undo" metadata, as do problemsList
		// and problems below.
		stateMutable.features().putMetadata("Do not undo");
		state.features().putMetadata("Do not undo");

		// The result starts as null, so result() reads null until a calibration succeeds.
		resultMutable = Props.editable(FSODyeCalResultAuto.class, "resultMutable", null);
		result = addProp(ViewProp.unmodifiableProp("result", resultMutable));

		// The prop key is "endpointSettings", although the getter is fsoDyeCalSettings(); settings
		// below exposes the same prop as the AnalysisSettings supertype.
		this.fsoDyeCalSettings = editable(FSODyeCalAnalysisSettingsAuto.class, "endpointSettings",
				fsoDyeCalAnalysisSettings);
		settings = this.<AnalysisSettings> createSuper(AnalysisSettings.class, "settings", fsoDyeCalSettings);
		this.experiment = create(Experiment.class, "experiment", experiment);

		// Set up the count of wells
		wellCount = Props.from(Integer.class, "wellCount", experiment, ReadOnlyProcessor.<Integer> get())
				.via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);

		name = create("name", analysisName);
		description = editable("description", "");

		// Set up the illustration
		this.illustration = addProp(Props.from(ImmutableIcon.class, "illustration", this,
				ReadOnlyProcessor.<ImmutableIcon> get()).via(toFSODyeCalSettings).to(
				Illustrated.toIllustration));

		acquisitions = Props.from(Acquisitions.class, experiment).via(Experiment.toRun).to(Run.toAcquisitions);
		// analyse treats a null here, or in fsoRunSettings, as missing FSO data and stops with an
		// ERROR problem.
		fsoAcquisitions = Props.classFiltered(SpectralAcquisitions.class, "fsoAcquisitions", acquisitions);
		runState = Props.from(RunState.class, experiment).via(Experiment.toRun).to(Run.toState);
		profile = Props.from(Profile.class, experiment).to(Experiment.toProfile);
		runSettings = Props.from(DeviceRunSettings.class, experiment).via(Experiment.toRun).to(Run.toSettings);
		fsoRunSettings = Props.classFiltered(SpectralDeviceRunSettings.class, "fsoRunSettings", runSettings);
		reallyFSORunSettings = Props.classFiltered(FSODeviceRunSettings.class, "reallyFSORunSettings", runSettings);
		this.problemsList = new CListDefault<Problem>();
		problemsList.features().putMetadata("Do not undo");
		this.problems = createList(Problem.class, "problems", problemsList);
		problems.features().putMetadata("Do not undo");

		beginIndicesList = new CListDefault<Integer>();
		beginIndices = createList(Integer.class, "beginIndices", beginIndicesList);
		endIndicesList = new CListDefault<Integer>();
		endIndices = createList(Integer.class, "endIndices", endIndicesList);
		amplificationCurvesList = new CListDefault<double[]>();
		amplificationCurves = createList(double[].class, "amplificationCurves", amplificationCurvesList);

		// Executor for when well count changes
		wellUpdateExe = AnalysisExclusionList.makeResizeExecutor(Props.from(FSODyeCalAnalysisSettingsAuto.class, this)
				.to(toFSODyeCalSettings), ReferenceDefault.<Experiment> create(this.experiment));

		Prop<SampleData> sampleData = Props.from(SampleData.class, experiment).to(Experiment.toSampleData);
		// The task depends on seven props: acquisitions, run state, profile, well count, settings,
		// run settings and sample data. Its response runs analyse with the executor's interrupt
		// flag.
		Task task = BuildTask.on(fsoAcquisitions, runState, profile, wellCount, settings, fsoRunSettings, sampleData)
				.withResponse(new CancellableResponse() {
					@Override
					public void respond(AtomicBoolean interrupted) {
						analyse(interrupted);
					}
				});

		// taskExe owns the task and is disposed in dispose.
		taskExe = new TaskExecutor(task);
	}

	/**
	 * Sum of the errors of linear fits over [0, a], [a, b] and [b, end]
	 */
	private static double linErr3(double[] in, int a, int b) {
		// Sums the errors of three LinFit fits whose segments share the breakpoints a and b.
		// Despite its name, aToB covers [0, a].
		LinFit aToB = new LinFit(in, 0, a);
		LinFit fitAB = new LinFit(in, a, b);
		LinFit bToEnd = new LinFit(in, b, in.length - 1);
		return aToB.err + fitAB.err + bToEnd.err;
	}

	/**
	 * Returns the first index of the smallest value, so on a tie the earlier move wins; the scan
	 * assumes a non-empty array.
	 */
	private static int minIndex(double[] in) {
		double bestVal = in[0];
		int bestIdx = 0;
		for (int i = 0; i < in.length; i++) {
			if (in[i] < bestVal) {
				bestVal = in[i];
				bestIdx = i;
			}
		}
		return bestIdx;
	}

	/**
	 * Tries to analyse the run
	 * 
	 * @param interrupted
	 *            set to true if analysis is interrupted
	 */
	public void analyse(AtomicBoolean interrupted) {
		// Problems from a previous pass are cleared first, even when this pass only waits for
		// data.
		problems.get().clear();

		// Analysis only proceeds once the run is AFTER_EXECUTION; otherwise the state becomes
		// WAITING_FOR_DATA and earlier results are left in place.
		if (runState.get() != RunState.AFTER_EXECUTION) {
			// Not ready
			stateMutable.set(AnalysisState.WAITING_FOR_DATA);
			return;
		}

		stateMutable.set(AnalysisState.PROCESSING);
		progressMutable.set(0d);

		boolean success = true;

		SpectralAcquisitions acquisitions = fsoAcquisitions.get();
		SpectralDeviceRunSettings settings = fsoRunSettings.get();
		Profile profile = this.profile.get();
		int wellCount = this.wellCount.get();
		FSODyeCalAnalysisSettingsAuto calSettings = fsoDyeCalSettings.get();

		if (acquisitions == null || settings == null) {
			// Nothing to analyse
			problems.get()
					.add(new ProblemDefault("Calibration required FSO data.", "FSO Dye Calibration",
							ProblemSeverity.ERROR));
			stateMutable.set(AnalysisState.ERROR);
			return;
		}
		else {
			//Collect total intensity curves.
			List<double[]> ampCurves = new ArrayList<double[]>(wellCount);
			for (int well = 0; well < wellCount; ++well) {
				List<double[]> spectra = acquisitions.cyclingSpectra(profile, well);
				double[] amp = new double[spectra.size()];
				for (int run = 0; run < spectra.size(); ++run) {
					amp[run] = 0;
					for (int slice = 0; slice < spectra.get(run).length; ++slice) {
						amp[run] += spectra.get(run)[slice];
					}
				}
				ampCurves.add(amp);
			}
			
			// The curve list is replaced only after all wells are summed, and the index lists are
			// emptied before being refilled below.
			amplificationCurves.get().clear();
			amplificationCurves.get().addAll(ampCurves);
			beginIndices.get().clear();
			endIndices.get().clear();
			
			for (int well = 0; well < wellCount; ++well) {
				// Optimise a three-segment linear regression fit.
				// Initial breakpoint pairs are tried from n equispaced positions along the curve.
				// The best pair is then moved one step at a time until the error stops decreasing.
				// We minimise the summed error of the linear regression fits.
				
				double[] curve = ampCurves.get(well);
				
				// Example: a curve of 40 cycles with n = 5 gives candidate positions 8a for a =
				// 1..4, so six (A, B) pairs are tried. A curve shorter than 3 cycles tries no
				// pair, bestErr stays -1, and the well gets A = B = 0.
				int n = 5; //Number of equispaced positions to try initial breakpoints from.
				n = Math.min(n, curve.length);
				
				int bestA = 0;
				int bestB = 0;
				double bestErr = -1;
				for (int a = 1; a < n; ++a) {
					for (int b = a + 1; b < n; ++b) {
						int A = (int) (((double) curve.length / n) * a);
						int B = (int) (((double) curve.length / n) * b);
						double err = linErr3(curve, A, B);
						if (err < bestErr || bestErr < 0) {
							bestErr = err;
							bestA = A;
							bestB = B;
						}
					}
				}
				
				int A = bestA;
				int B = bestB;
				
				boolean finished = false;
				// Each row is one candidate move: A + 1, A - 1, B + 1 or B - 1.
				int mapper[][] = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
				// Hill climb: a move is taken only when it strictly lowers bestErr, and the loop
				// ends on the first pass where no move improves.
				while (!finished) {
					finished = true;
					
					//Get error for each of four possible moves
					double[] err = new double[4];
					for (int e = 0; e < 4; ++e) {
						err[e] = linErr3(curve, A + mapper[e][0], B + mapper[e][1]);
					}
					
					//Choose best
					int best = minIndex(err);
					if (err[best] < bestErr) {
						A += mapper[best][0];
						B += mapper[best][1];
						bestErr = err[best];
						finished = false;
					}
				}
				
				// One begin and one end index is added per well, in well order, so the lists match
				// ampCurves.
				beginIndices.get().add(A);
				endIndices.get().add(B);
				
			}

			SpectralWavelengths wavelengths = settings.spectralWavelengths().get();
			// Get preferred spectra from all wells
			TaskThrottle throttle = new TaskThrottle();
			// preferMeltData picks melt or cycling spectra as the first choice; the other kind is
			// used only as the fallback below.
			boolean preferMelt = fsoDyeCalSettings.get().preferMeltData().get();
			List<List<double[]>> spectraList = new ArrayList<List<double[]>>(wellCount);
			for (int well = 0; well < wellCount; well++) {
				spectraList.add(preferMelt ? acquisitions.meltSpectra(profile, well) : acquisitions.cyclingSpectra(
						profile, well));
				
				throttle.throttle();
				if (interrupted.get()) {
					// Interrupted
					problems.get().add(new ProblemDefault("Interrupted.", "FSO Dye Calibration", ProblemSeverity.INFO));
					stateMutable.set(AnalysisState.ERROR);
					return;
				}

			}

			// Only the first well's list is checked, so an empty list there counts as no data for
			// every well.
			boolean spectraPresent = ( spectraList.size() > 0 && !spectraList.get(0).isEmpty() );

			if (!spectraPresent) {
				// No preferred data
				if (preferMelt) {
					problems.get().add(
							new ProblemDefault("No melt data, using cycling data instead.", "FSO Dye Calibration",
									ProblemSeverity.INFO));
				} else {
					problems.get().add(
							new ProblemDefault("No cycling data, using melt data instead.", "FSO Dye Calibration",
									ProblemSeverity.INFO));
				}
				// The preferred data is discarded and the other kind is gathered, with the same
				// throttle and interrupt checks.
				spectraList.clear();
				// Try to grab the other kind of spectra instead
				for (int well = 0; well < wellCount; well++) {
					spectraList.add(preferMelt ? acquisitions.cyclingSpectra(profile, well) : acquisitions
							.meltSpectra(profile, well));
					throttle.throttle();
					if (interrupted.get()) {
						// Interrupted
						problems.get().add(
								new ProblemDefault("Interrupted.", "FSO Dye Calibration", ProblemSeverity.INFO));
						stateMutable.set(AnalysisState.ERROR);
						return;
					}

				}

			}

			// If both kinds are empty, the pass stops with a WARNING problem and ERROR state,
			// leaving the previous result untouched.
			spectraPresent = ( spectraList.size() > 0 && !spectraList.get(0).isEmpty() );

			if (!spectraPresent) {
				// No data at all
				problems.get().add(
						new ProblemDefault("No cycling or melt data, cannot calibrate.", "FSO Dye Calibration",
								ProblemSeverity.WARNING));
				stateMutable.set(AnalysisState.ERROR);
				return;

			}
			// calibratedDye stays null if either calibration exception is thrown, which the
			// publishing step below turns into a cleared result.
			FSODyeCalResultAuto calibratedDye = null;
			List<Problem> calibrationProblems = new LinkedList<Problem>();
			// Actually calibrate the dye!
			try {
				// The wells prop is passed untyped into the settings' analyse call, together with
				// the begin and end index props.
				Prop wellsProp = experiment.get().sampleData().get().wells();
				calibratedDye = calSettings.analyse(spectraList, wavelengths, new ListAnalysis.AnalysisProgressListener() {
					@Override
					public void progress(double fraction) {
						progressMutable.set(fraction);
					}
				}, interrupted, beginIndices, endIndices, wellsProp, calibrationProblems);
				// On success, the problem list is replaced by the calibration's own problems, so
				// earlier INFO notes such as the data fallback are dropped.
				problems.get().clear();
				problems.get().addAll(calibrationProblems);
			} catch (IgnorableFSODyeCalExceptionAuto e) {
				problems.get().clear();
				problems.get().add(
						PCR.ignorableProblem(e.getMessage(), "FSO Dye Calibration", ProblemSeverity.ERROR,
								calSettings.ignoreQualityTest()));
				stateMutable.set(AnalysisState.ERROR);
			} catch (FSODyeCalExceptionAuto e) {
				problems.get().clear();
				problems.get().add(new ProblemDefault(e.getMessage(), "FSO Dye Calibration", ProblemSeverity.ERROR));
				stateMutable.set(AnalysisState.ERROR);
			}

			// The spec from makeDyeCalSpec is attached to the calibration before its version is
			// checked.
			if (calibratedDye != null) {
				DyeCalSpec spec = makeDyeCalSpec();
				calibratedDye .fsoDyeCalibration().get().setSpec(spec);
				
				// Add a warning if user is going to use a different version (unless god mode)
				String versionString = spec.version();
				// A version that SemVer cannot parse gives null, which sets ERROR and drops the
				// result.
				SemVer version = SemVer.parseFrom(versionString);
				if (version == null) {
					problems.get().add(
							new ProblemDefault("Invalid version '" + versionString + "' specified; must be in form 'X.Y.Z'",
									"FSO Dye Calibration", ProblemSeverity.ERROR));
					stateMutable.set(AnalysisState.ERROR);
					calibratedDye = null;
				}
				else if(SemVer.parseFrom(DyeCalSpec.VER_CURRENT).compareTo(version) != 0) {
					problems.get().add(
							new ProblemDefault("Are you sure you want to use version '" + versionString
									+ "'? The current version is '" + DyeCalSpec.VER_CURRENT + "'", "FSO Dye Calibration",
									ProblemSeverity.WARNING));
				}
			}

			// The change system is held while the result and state are written, and released in
			// finally even if a write throws.
			Props.getPropSystem().getChangeSystem().acquire();
			try {
				// When interrupted, the previous result is left as it was; when not interrupted, a
				// null calibration clears the result and marks the pass as failed.
				if (!interrupted.get() && calibratedDye != null) {
					this.resultMutable.set(calibratedDye);
				} else if (!interrupted.get() && calibratedDye == null) {
					this.resultMutable.set(calibratedDye);
					success = false;
				}
				// A pass that was not interrupted and produced no calibration ends in ERROR;
				// otherwise the state becomes UP_TO_DATE.
				stateMutable.set(success ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
			} finally {
				Props.getPropSystem().getChangeSystem().release();
			}

		}

	}

	/**
	 * Per-well total-intensity curves from the last pass that reached the curve step.
	 */
	public Prop<CList<double[]>> amplificationCurves() {
		return amplificationCurves;
	}

	/**
	 * Per-well begin index of the linear region found by the three-segment fit.
	 */
	public Prop<CList<Integer>> beginIndices() {
		return beginIndices;
	}

	public Prop<CList<Integer>> endIndices() {
		return endIndices;
	}

	@Override
	public Prop<AnalysisState> state() {
		return state;
	}

	@Override
	public Prop<Double> progress() {
		return progress;
	}
	
	@Override
	public Prop<CList<Problem>> problems() {
		return problems;
	}

	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	public Prop<SpectralDeviceRunSettings> fsoRunSettings() {
		return fsoRunSettings;
	}

	public Prop<FSODeviceRunSettings> reallyFSORunSettings() {
		return reallyFSORunSettings;
	}

	public Prop<FSODyeCalAnalysisSettingsAuto> fsoDyeCalSettings() {
		return fsoDyeCalSettings;
	}

	public Prop<Experiment> experiment() {
		return experiment;
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<String> description() {
		return description;
	}

	@Override
	public Prop<AnalysisSettings> settings() {
		return settings;
	}

	/**
	 * @return the result
	 */
	public Prop<FSODyeCalResultAuto> result() {
		// Read-only view of the calibration; null until a pass succeeds.
		return result;
	}

	/**
	 * Builds the spec from the settings and the run. In god mode, the source is FACTORY_CALIBRATED
	 * and the scope UNIVERSAL, with no serial, and the version, concentration and amplitude factor
	 * come from the settings. Otherwise, the source is CUSTOM_CALIBRATED and the scope
	 * INSTRUMENT_SPECIFIC, the run id is the serial, the version is VER_CURRENT, and concentration
	 * and amplitude factor are null.
	 */
	public DyeCalSpec makeDyeCalSpec() {
		
		FSODyeCalAnalysisSettingsAuto settings = fsoDyeCalSettings().get();
		String version = settings.version().get();
		Double concentration = settings.concentration().get();
		Double amplitudeFactor = settings.amplitudeCorrectionFactor().get();
		Run run = experiment().get().run().get();
		String instrumentSerial = run.id().get();
        DyeInstrumentType type = run.getDyeInstrumentType();
        // The instrument type is also printed to standard output each time a spec is made.
        System.out.println("Dye calibration analysis setting instrument type " + type);
		
		// The spec's timestamp is the current time in UTC.
		return new DyeCalSpec(PCR.godModeEnabled() ? DyeSource.FACTORY_CALIBRATED : DyeSource.CUSTOM_CALIBRATED,
				type,
				PCR.godModeEnabled() ? DyeScope.UNIVERSAL : DyeScope.INSTRUMENT_SPECIFIC,
				PCR.godModeEnabled() ? null : instrumentSerial,
				new DateTime(DateTimeZone.UTC),
				PCR.godModeEnabled() ? version : DyeCalSpec.VER_CURRENT,
				PCR.godModeEnabled() ? concentration : null,
				PCR.godModeEnabled() ? amplitudeFactor : null,
				null);
	}

	@Override
	public void dispose() {
		// Both executors are disposed: taskExe, which runs analyse, and the well-resize executor.
		taskExe.dispose();
		wellUpdateExe.dispose();
	}

}
