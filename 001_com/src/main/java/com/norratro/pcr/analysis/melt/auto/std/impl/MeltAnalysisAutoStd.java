/*
 * Melt-curve analysis bean for one experiment: it keeps private editable state, progress and
 * detailed-progress props and exposes them only as unmodifiable views, and it derives its name
 * from the target chosen in the melt settings. A task built on the acquisitions, run state,
 * profile, well count, melt settings and sample data props first clears the independent-errors
 * setting for matching runs, then calls runAnalysis. runAnalysis loads one melt curve per well for
 * the target's dye and pulls thresholds into the data range. It hands the curves to the settings'
 * analyse method, tests each well's peaks, and publishes calls, problems and a final state.
 * getExportableData presents the calls as per-well curve and Tm values, and dispose stops the
 * three executors.
 */
package com.norratro.pcr.analysis.melt.auto.std.impl;

import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisData;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.AnalysisUtils;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;
import com.norratro.pcr.analysis.HasAnalysisData;
import com.norratro.pcr.analysis.HasDetailedProgress;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.melt.auto.std.DetailedMeltPeak;
import com.norratro.pcr.analysis.melt.auto.std.MeltAnalysisSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.MeltCallAutoStd;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.rdml.RDMLFile;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.io.Using;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;
import org.tornetro.view.info.Illustrated;

public class MeltAnalysisAutoStd extends BeanDefault implements Analysis, HasDetailedProgress, HasAnalysisData {
  /**
   * Each ...Mutable prop is written from this class (stateMutable is also reachable package-wide
   * through stateMutable()), while its partner is an unmodifiable view registered with addProp, so
   * outside code can watch but not set it.
   */
  private final Prop<AnalysisState> stateMutable;
  private final Prop<AnalysisState> state;
  private final Prop<Double> progressMutable;
  private final Prop<Double> progress;
  private final Prop<DetailedProgress> dprogressMutable;
  private final Prop<DetailedProgress> dprogress;

  /**
   * problemsList is the list handed to createList for the problems prop; the waiting-for-data path
   * clears it directly, the other paths go through problems.get().
   */
  private final Prop<CList<Problem>> problems;
  private final CList<Problem> problemsList;
  private final Prop<Experiment> experiment;
  private final Prop<Acquisitions> acquisitions;
  /**
   * Read through the experiment's run summary; runAnalysis loops over exactly this many wells and
   * indexes the sample wells list with it.
   */
  private final Prop<Integer> wellCount;
  private final Prop<RunState> runState;
  private final Prop<Profile> profile;
  private final Prop<ImmutableIcon> illustration;
  private final Prop<SampleData> samples;
  /**
   * Set to the moment the bean is constructed.
   */
  private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());

  @Override
  public Prop<DateTime> creationTime() {
    return creationTime;
  }

  /**
   * Runs the analysis task built at the end of the constructor; stopped in dispose.
   */
  private final TaskExecutor taskExe;

  private final Prop<HMeltAnalysisSettingsAutoStd> meltSettings;
  private final Prop<AnalysisSettings> settings;
  private final Prop<CList<MeltCallAutoStd>> calls;

  /**
   * Path steps from this bean to its props, used by the constructor to build derived props such as
   * targets, the target setting, the illustration and the exclusions.
   */
  public final static PathStep<MeltAnalysisAutoStd, CList<MeltCallAutoStd>> toCalls = new PathStep<MeltAnalysisAutoStd, CList<MeltCallAutoStd>>() {
    @Override
    public Prop<CList<MeltCallAutoStd>> transform(MeltAnalysisAutoStd in) {
      return in.calls();
    }
  };

  public final static PathStep<MeltAnalysisAutoStd, Experiment> toExperiment = new PathStep<MeltAnalysisAutoStd, Experiment>() {
    @Override
    public Prop<Experiment> transform(MeltAnalysisAutoStd in) {
      return in.experiment();
    }
  };
  public final static PathStep<MeltAnalysisAutoStd, HMeltAnalysisSettingsAutoStd> toMeltSettings = new PathStep<MeltAnalysisAutoStd, HMeltAnalysisSettingsAutoStd>() {
    @Override
    public Prop<HMeltAnalysisSettingsAutoStd> transform(MeltAnalysisAutoStd in) {
      return in.meltSettings();
    }
  };

  public final static PathStep<MeltAnalysisAutoStd, MeltAnalysisViewSettingsAutoStd> toViewSettings = new PathStep<MeltAnalysisAutoStd, MeltAnalysisViewSettingsAutoStd>() {
    @Override
    public Prop<MeltAnalysisViewSettingsAutoStd> transform(MeltAnalysisAutoStd in) {
      return in.viewSettings();
    }
  };

  private final Prop<MeltAnalysisViewSettingsAutoStd> viewSettings;

  /** This is a convenience constructor that constructs the MeltAnalysisSettings for you */
  public MeltAnalysisAutoStd(Experiment experiment) {
    this(experiment, new HMeltAnalysisSettingsAutoStd());
  }

  /**
   * Depth-first search that returns true as soon as the run, or any nested sub-run, has the simple
   * class name "PeanutRun"; a null subRuns prop or a null list counts as having no sub-runs.
   */
  protected static boolean enableDependentErrorsForRun(Run run) {
    if ("PeanutRun".equals(run.getClass().getSimpleName())) {
      return true;
    }
    if (run.subRuns() != null && run.subRuns().get() != null) {
      for (Run subRun : run.subRuns().get()) {
        if (enableDependentErrorsForRun(subRun)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Creates an Analysis that identifies and records melt curve peaks.
   * 
   * @param experiment The experiment for which analysis will be performed
   * @param meltSettings The settings to use for the analysis */
  @Using({ "experiment", "meltSettings" })
  public MeltAnalysisAutoStd(Experiment experiment, HMeltAnalysisSettingsAutoStd meltSettings) {
    // State starts as PROCESSING and is tagged "Do not undo", the same metadata later put on
    // progress-free outputs such as calls and problems.
    stateMutable = PropImmutable.editable(AnalysisState.class, "stateMutable", AnalysisState.PROCESSING);
    state = addProp(ViewProp.unmodifiableProp("state", stateMutable));
    stateMutable.features().putMetadata("Do not undo");
    state.features().putMetadata("Do not undo");

    progressMutable = PropImmutable.editable("progressMutable", 0.0d);
    progress = addProp(ViewProp.unmodifiableProp("progress", progressMutable));
    dprogressMutable = PropImmutable.editable(DetailedProgress.class, "dprogressMutable", new DetailedProgress(0, 0, 0, ""));
    dprogress = addProp(ViewProp.unmodifiableProp("dprogress", dprogressMutable));
    this.meltSettings = editable(HMeltAnalysisSettingsAutoStd.class, "meltSettings", meltSettings);
    // Exposes the melt settings prop under the generic AnalysisSettings type for the Analysis
    // interface.
    this.settings = createSuper(AnalysisSettings.class, "settings", this.meltSettings);

    // Create experiment
    this.experiment = create(Experiment.class, "experiment", experiment);

    // Follows experiment to run to device summary; the wellCount value drives the per-well loop.
    wellCount = Props.from(Integer.class, experiment).via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);

    // Only meltSettings is declared as a source, so the name is recalculated when that prop
    // changes; it is the target's name plus a suffix, or a default message when the settings,
    // target prop or target is null.
    name = Props.calculatedString("name", new Calculation<String>() {
      public Set<? extends Changeable> getSources() {
        Set<Changeable> s = new HashSet<Changeable>();
        s.add(MeltAnalysisAutoStd.this.meltSettings);
        return s;
      }

      @Override
      public String calculate() {
        HMeltAnalysisSettingsAutoStd meltSettings = MeltAnalysisAutoStd.this.meltSettings.get();
        if (meltSettings != null && meltSettings.target() != null && meltSettings.target().get() != null)
          return meltSettings.target().get().name().get() + Messages.getString("MeltAnalysisAutoStd.target_name_suffix");
        else
          return Messages.getString("MeltAnalysisAutoStd.default_name");

      }
    });

    description = editable("description", "");

    // samples is one of the task inputs; targets and targetSettings feed the target update
    // executor.
    samples = Props.from(SampleData.class, experiment).to(Experiment.toSampleData);
    Prop<CList<PCRTarget>> targets = Props.listFrom(PCRTarget.class, this).via(MeltAnalysisAutoStd.toExperiment).via(Experiment.toSampleData)
        .to(SampleData.toTargets);
    Prop<PCRTarget> targetSettings = Props.editableFrom(PCRTarget.class, this).via(MeltAnalysisAutoStd.toMeltSettings).to(MeltAnalysisSettingsAutoStd.toTarget);
    targetUpdateExe = new SynchronousTaskExecutor(SampleDataDefault.targetUpdateTask(targets, targetSettings, 0));

    // The icon comes from the melt settings, read-only.
    this.illustration = addProp(PathPropBuilder.from(ImmutableIcon.class, "illustration", this, ReadOnlyProcessor.get()).via(toMeltSettings).to(Illustrated.toIllustration));

    // These read-only paths through the experiment's run give runAnalysis its acquisitions, run
    // state and profile, and they are also inputs of the analysis task.
    this.acquisitions = PathPropBuilder.from(Acquisitions.class, "acquisitions", experiment, ReadOnlyProcessor.<Acquisitions> get()).via(Experiment.toRun)
        .to(Run.toAcquisitions);
    this.runState = PathPropBuilder.from(RunState.class, "runState", experiment, ReadOnlyProcessor.<RunState> get()).via(Experiment.toRun).to(Run.toState);
    this.profile = PathPropBuilder.from(Profile.class, "profile", experiment, ReadOnlyProcessor.<Profile> get()).to(Experiment.toProfile);

    // Create output calls
    this.calls = createList(MeltCallAutoStd.class, "calls");
    calls.features().putMetadata("Do not undo");

    // Create view settings
    this.viewSettings = editable(MeltAnalysisViewSettingsAutoStd.class, "viewSettings", new MeltAnalysisViewSettingsAutoStd());

    problemsList = new CListDefault<Problem>();
    problemsList.features().putMetadata("Do not undo");
    problems = createList(Problem.class, "problems", problemsList);
    problems.features().putMetadata("Do not undo");

    // The response always ends in runAnalysis; before that, under the Props lock, it forces
    // assumeIndependentErrors to false when the current run tree matches
    // enableDependentErrorsForRun, and only if it is still true.
    final Task task = BuildTask.on(acquisitions, runState, profile, wellCount, this.meltSettings, samples).withResponse(new CancellableResponse() {
      @Override
      public void respond(AtomicBoolean cancelled) {

        if (experiment() != null && experiment().get() != null) {
          Experiment exp = experiment().get();
          if (exp.run().get() != null) {
            Run run = exp.run().get();
            Props.acquire();
            try {
              HMeltAnalysisSettingsAutoStd currentSettings = MeltAnalysisAutoStd.this.meltSettings.get();
              if (enableDependentErrorsForRun(run) && currentSettings.assumeIndependentErrors().get()) {
                currentSettings.assumeIndependentErrors().set(false);
              }
            } finally {
              Props.release();
            }
          }
        }
        runAnalysis(cancelled);
      }
    });
    taskExe = new TaskExecutor(task);

    // Executor built on the exclusions reached through the melt settings, given a reference to the
    // experiment prop; disposed together with the other executors.
    resizeExe = AnalysisExclusionList.makeResizeExecutor(Props.from(AnalysisExclusionList.class, this).via(MeltAnalysisAutoStd.toMeltSettings)
        .to(MeltAnalysisSettingsAutoStd.toExclusions), ReferenceDefault.create(this.experiment));
  }

  /**
   * Runs on the task thread; each path ends in a state. WAITING_FOR_DATA means the run has not
   * finished, ERROR covers a missing target or dye, failed acquisitions, no curves or an
   * unsuccessful analysis, and UP_TO_DATE is the normal result. A cancel during curve loading
   * returns without publishing anything.
   */
  private void runAnalysis(AtomicBoolean cancelled) {

    // Check the precondition
    if (runState.get() != RunState.AFTER_EXECUTION) {

      // No data to analyse until the run has finished
      problemsList.clear();
      calls.get().clear();
      stateMutable().set(AnalysisState.WAITING_FOR_DATA);
      return;
    }

    PCRTarget target = meltSettings.get().target().get();

    // This path appends the problem to the bean's list instead of replacing it, and leaves the
    // existing calls in place.
    if (target == null || target.dye().get() == null) {
      problems.get().add(
          new ProblemDefault(Messages.getString("MeltAnalysisAutoStd.please_select_a_target"), Messages.getString("MeltAnalysisAutoStd.melt_analysis"), Problem.ProblemSeverity.ERROR));
      stateMutable.set(AnalysisState.ERROR);
      return;
    }
    Dye dye = target.dye().get();

    // Progress is reset before loading so listeners see the new run start from zero.
    progressMutable.set(0.0d);
    stateMutable().set(AnalysisState.PROCESSING);
    boolean ok = true;
    // This local list shadows the problems field; it collects everything and replaces the bean's
    // list in one step at the end.
    List<Problem> problems = new ArrayList<Problem>();

    Acquisitions acq = acquisitions.get();
    Profile prof = profile.get();
    final boolean useSetpoint = meltSettings.get().useSetpoint().get();
    // Copy of the wells taken once, so well indexes stay stable for the curve loop and the later
    // call loop.
    List<Well> wells = new ArrayList<Well>(experiment().get().sampleData().get().wells().get());
    AnalysisExclusionList exclusions = meltSettings.get().exclusions().get();

    // Throttled once per well while loading curves
    TaskThrottle throttle = new TaskThrottle();

    // curves records whether any well produced a non-empty curve; xMin and xMax hold the union of
    // curve ranges, taking each curve's first point as its low end and its last point as its high
    // end.
    boolean curves = false;
    double xMin = Double.POSITIVE_INFINITY;
    double xMax = Double.NEGATIVE_INFINITY;
    int wellCount = this.wellCount.get();
    // Every loop pass adds exactly one entry, null when a well has no data, so a list index always
    // equals the well number.
    List<List<Vec>> curveList = new ArrayList<List<Vec>>(wellCount);
    try {
      for (int well = 0; well < wellCount; well++) {

        // Check for cancellation
        if (cancelled.get()) {
          return;
        }

        Well thisWell = wells.get(well);
        TAControl taWell = thisWell.targets().get().get(target);
        // After the first load failure ok is false, so every later well gets null without loading;
        // a run of failures adds only one problem.
        if (!ok || taWell == null || exclusions.excluded(well)) {
          // Don't have any data to put in the well, put an empty curve
          curveList.add(null);
        } else {
          Set<Dye> allWellDyes = thisWell.dyeToAssignments().get().keySet();

          try {
            // Curves are loaded only for wells that assign the target's dye; all dyes of the well
            // are passed to meltCurve.
            if (thisWell.dyeToAssignments().get().containsKey(dye)) {
              dprogressMutable.set(new DetailedProgress(well, wellCount, 0, Messages.getString("MeltAnalysisAutoStd.loading_data") + well)); //$NON-NLS-1$
              List<Vec> curve = AnalysisUtils.meltCurve(prof, acq, dye, allWellDyes, well, useSetpoint);
              if (!curve.isEmpty()) {
                curveList.add(curve);

                double xlow = curve.get(0).x();
                double xhigh = curve.get(curve.size() - 1).x();
                if (xlow < xMin)
                  xMin = xlow;
                if (xhigh > xMax)
                  xMax = xhigh;
                curves = true;
              } else {
                // Don't have any data to put in the well, put an empty curve
                curveList.add(null);
              }
            } else {
              // Don't have any data to put in the well, put an empty curve
              curveList.add(null);
            }

          } catch (NoSuchAcquisitionException ex) {
            // Don't have any data to put in the well, put an empty curve
            curveList.add(null);
            problems.add(new ProblemDefault(ex.getMessage(), Messages.getString("MeltAnalysisAutoStd.melt_analysis"), Problem.ProblemSeverity.ERROR));
            ok = false;
          } catch (IllegalArgumentException ex) {
            // Don't have any data to put in the well, put an empty curve
            curveList.add(null);
            problems.add(new ProblemDefault(ex.getMessage(), Messages.getString("MeltAnalysisAutoStd.melt_analysis"), Problem.ProblemSeverity.ERROR));
            ok = false;
          }
        }
        // Called once per well whether or not a curve was loaded.
        throttle.throttle();
      }

    } catch (NoSuchAcquisitionException ex) {
      problems.add(new ProblemDefault(Messages.getString("MeltAnalysisAutoStd.acquisitions_not_available"), Messages.getString("MeltAnalysisAutoStd.melt_analysis"),
          Problem.ProblemSeverity.ERROR));
      this.problems.get().replace(problems);
      stateMutable.set(AnalysisState.ERROR);
      calls.get().clear();
      return;
    }

    // Every well was null or empty, so analyse would have nothing to work on.
    if (!curves) {
      problems.add(new ProblemDefault(Messages.getString("MeltAnalysisAutoStd.no_data"), Messages.getString("MeltAnalysisAutoStd.melt_analysis"), Problem.ProblemSeverity.ERROR));
      stateMutable.set(AnalysisState.ERROR);
      this.problems.get().replace(problems);
      calls.get().clear();
      return;
    }

    // Skipped when all curves cover a single x. Example: xMin 60 and xMax 90 give width 30, so a
    // threshold lying wholly outside gets x1 = 67.5 and x2 = 82.5, the middle half of the range.
    if (xMin < xMax) {
      double width = xMax - xMin;
      double x1 = width * 0.75;
      double x11 = width * 0.25;

      List<HThreshold> thresholds;
      Props.acquire();
      try {
        // The list is copied, but the HThreshold objects are the settings' own, so the x1 and x2
        // writes change the stored settings.
        thresholds = new ArrayList<HThreshold>(meltSettings.get().thresholds().get());
        for (HThreshold threshold : thresholds) {
          if (threshold.maxX().get() < xMin || threshold.minX().get() > xMax) {
            // Move thresholds lying outside the data range back into it
            threshold.x1().set(xMin + x11);
            threshold.x2().set(xMin + x1);
          }
        }
      } finally {
        Props.release();
      }
    }

    // Peak finding belongs to the settings; the listener forwards both kinds of progress into the
    // mutable props, and the cancel flag is passed through.
    ListAnalysisResult<Object, MeltCallAutoStd> r = meltSettings.get().analyse(dye, curveList, new DetailedAnalysisProgressListener() {
      @Override
      public void progress(double prog) {
        progressMutable.set(prog);
      }

      @Override
      public void progress(DetailedProgress dprog) {
        dprogressMutable.set(dprog);
      }
    }, cancelled);
    // A failed analysis marks the result as an error, but its calls and problems are still
    // published.
    if (!r.isSuccessful()) {
      ok = false;
    }
    problems.addAll(r.getProblems());
    // wellNum counts every entry, null ones too, so the i-th call is matched with wells.get(i) and
    // layout position i.
    int wellNum = 0;
    for (MeltCallAutoStd call : r.getCalls()) {
      if (call != null) {
        TAControl taWell = wells.get(wellNum).dyeToAssignments().get().get(dye);
        if (taWell != null) {
          // Generate a Tm list
          List<Double> tms = new LinkedList<Double>();
          // The x of each detected peak is taken as a Tm; peaksTest checks the list against the
          // well's assignment for the dye and names the well by its run layout position.
          for (DetailedMeltPeak peak : call.meltPeaksAuto().get()) {
            tms.add(peak.getPeak().x());
          }
          problems.addAll(taWell.peaksTest(tms, experiment.get().run().get().layout().get().position(wellNum, wells.size()).name()));
        }

      }
      wellNum++;
    }

    // Transfer results to the bean
    Props.getPropSystem().getChangeSystem().acquire();
    try {
      if (!cancelled.get()) {
        this.calls.get().replace(r.getCalls());
      }
      this.problems.get().replace(problems);
      // UP_TO_DATE needs both no load failure and a successful analyse.
      stateMutable.set(ok ? AnalysisState.UP_TO_DATE : AnalysisState.ERROR);
    } finally {
      Props.getPropSystem().getChangeSystem().release();
    }
  }

  public Prop<MeltAnalysisViewSettingsAutoStd> viewSettings() {
    return viewSettings;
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

  public Prop<Experiment> experiment() {
    return experiment;
  }

  /**
   * Package-private write access to the state, apart from the public read-only view.
   */
  Prop<AnalysisState> stateMutable() {
    return stateMutable;
  }

  public Prop<CList<MeltCallAutoStd>> calls() {
    return calls;
  }

  private final Prop<String> name;

  @Override
  public Prop<String> name() {
    return name;
  }

  private final Prop<String> description;

  @Override
  public Prop<String> description() {
    return description;
  }

  @Override
  public Prop<AnalysisSettings> settings() {
    return settings;
  }

  public Prop<HMeltAnalysisSettingsAutoStd> meltSettings() {
    return meltSettings;
  }

  /**
   * Stops the analysis, target update and exclusion resize executors; the bean should not be used
   * after this.
   */
  @Override
  public void dispose() {
    taskExe.dispose();
    targetUpdateExe.dispose();
    resizeExe.dispose();
  }

  private final SynchronousTaskExecutor resizeExe;
  /**
   * Not final, but it is assigned only in the constructor.
   */
  private SynchronousTaskExecutor targetUpdateExe;

  @Override
  public Prop<DetailedProgress> detailedProgress() {
    return dprogress;
  }

  /**
   * Export key naming one kind of value for one target: CURVE for the melt curve or TM for the
   * melting temperature.
   */
  static class MeltAnalysisKey implements AnalysisData.Key {
    private final PCRTarget target;
    private final int data;

    public MeltAnalysisKey(PCRTarget target, int data) {
      super();
      this.target = target;
      this.data = data;
    }

    @Override
    public int compareTo(AnalysisData.Key another) {
      if (another instanceof MeltAnalysisKey) {
        int ret = target.compareTo(((MeltAnalysisKey) another).target);
        if (ret != 0)
          return ret;
        else
          return Integer.compare(data, ((MeltAnalysisKey) another).data);
      } else
        throw new UnsupportedOperationException("Can only compare keys from the same class");
    }

    @Override
    public List<AnalysisData.Key> subKeys() {
      // Has no sub-keys; a new empty list is returned on each call.
      return new LinkedList<AnalysisData.Key>();
    }

    protected static final int CURVE = 0;
    protected static final int TM = 1;

    @Override
    public AnalysisData.ValueType getType() {
      // Any data value other than CURVE or TM gives a null type.
      switch (data) {
        case CURVE:
          return AnalysisData.ValueType.CURVE;
        case TM:
          return AnalysisData.ValueType.NUMBER;
      }
      return null;
    }

    @Override
    public boolean formatApplicable(FileType type) {
      // RDML accepts only the curve key; every other format accepts both keys.
      if (RDMLFile.rdml().equals(type)) {
        return data == CURVE;
      } else
        return true;
    }

    @Override
    public String[] forFormat(FileType type) {
      // For RDML the same three names are returned whatever the key kind; other formats get one
      // column name per kind, or null for an unknown kind.
      if (RDMLFile.rdml().equals(type)) {
        return new String[] { "mdp", "tmp", "fluor" };
      } else {
        switch (data) {
          case CURVE:
            return new String[] { "Meltcurve" };
          case TM:
            return new String[] { "Tm" };
        }

        return null;
      }
    }

    @Override
    public PCRTarget Target() {
      return target;
    }
  }

  @Override
  public AnalysisData getExportableData() {
    return new AnalysisData() {
      @Override
      public int numWells() {
        return experiment().get().sampleData().get().wells().get().size();
      }

      @Override
      public boolean hasDataForWell(int well) {
        return true;
      }

      @Override
      public Set<Key> keys() {
        // The TreeSet sorts with MeltAnalysisKey.compareTo, so the curve key comes before the Tm
        // key.
        Set<Key> keys = new TreeSet<Key>();
        keys.add(new MeltAnalysisKey(meltSettings.get().target().get(), MeltAnalysisKey.CURVE));
        keys.add(new MeltAnalysisKey(meltSettings.get().target().get(), MeltAnalysisKey.TM));
        return keys;
      }

      @Override
      public Value get(final int well, final Key key) {
        // Each Value reads the calls list when asNumber or asCurve runs, so a new analysis between
        // get and the read changes the result; asString always returns null.
        return new Value() {
          @Override
          public ValueType getType() {
            return key.getType();
          }

          @Override
          public String asString() {
            return null;
          }

          @Override
          public Double asNumber() {
            CList<DetailedMeltPeak> innerList = calls.get().get(well).meltPeaksAuto().get();
            if (!innerList.isEmpty()) {
              double maxY = Double.NEGATIVE_INFINITY;
              double maxX = 0;
              for (DetailedMeltPeak peak : innerList) {
                Vec point = peak.getPeak();
                if (point.y() > maxY) {
                  maxX = point.x();
                  maxY = point.y();
                }
              }
              return maxX;
            } else
              return null;
          }

          @Override
          public List<Vec> asCurve() {
            // The curve is the raw curve stored on the well's call.
            return calls.get().get(well).rawCurve().get();
          }
        };
      }

      @Override
      public int priority(FileType type) {
        // The same priority, 2, for every file type.
        return 2;
      }
    };
  }

}
