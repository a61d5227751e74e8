package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.ChannelPacketSource;
import com.norratro.communications.PacketDelegator;
import com.norratro.communications.PacketIO;
import com.norratro.communications.Payload;
import com.norratro.fso.DyeManagement;
import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.fso.impl.LinearSpectralWavelengths;
import com.norratro.fso.opticalcalibration.SpectralCalibrationData;
import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitionsIntensityScaleFactors;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.impl.USBUtils;
import com.norratro.pcr.device.run.FSODeviceRunSettings;
import com.norratro.pcr.device.run.FSORun;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.device.run.RunStateException;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.Instrument;
import com.norratro.pcr.driver.nano.temperature.TemperaturesNano;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.DyeInstrumentType;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.NotificationsDefault;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.impl.ProfileDefault;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.impl.Segment;
import com.norratro.pcr.project.impl.SegmentedPPF;
import com.norratro.pcr.temperature.Temperatures;
import com.norratro.pcr.temperature.impl.TemperaturesDefault;
import com.norratro.pcr.view.sample.Layout32;
import com.norratro.real32driver.InitialConnectionData;
import com.norratro.real32driver.Real32Instrument;
import com.norratro.real32driver.Real32InstrumentType;
import com.norratro.real32driver.Real32Plugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.StopWatch;
import org.tornetro.util.Target;
import org.tornetro.util.Targets;

public class Real32Run extends BeanDefault implements FSORun {
  /** Logger */
  private static final Logger logger = GeneralUtils.logger(Real32Run.class);

  /** If the debug logging should be enabled. */
  private static final boolean DEBUG = false;

  /** Magic number used at the start of the file. */
  private static final int PPP_MAGIC_NUMBER = 3141593;

  /** Formatter for fractions */
  private final DecimalFormat format = new DecimalFormat("0.0");

  /** Formatter for speeds */
  private final DecimalFormat speedFormat = new DecimalFormat("0.00");

  /** The extracted acquisitions */
  private final Prop<Acquisitions> acquisitions;

  /** The fso acquisitions */
  private final Prop<FSOAcquisitions> fsoAcquisitions;

  /** The device independent settings of the run */
  private final Prop<DeviceRunSettings> settings;

  /** The fso settings */
  private final Prop<FSODeviceRunSettings> fsoSettings;

  /** The real32 settings */
  private final Prop<Real32RunSettings> real32Settings;

  /** The notifications for the run */
  private final Prop<Notifications> notifications;

  /** The temperautres for the run */
  private final Prop<Temperatures> temperatures;

  /** The driver for this run */
  private final Prop<Driver> driver;

  /** The currently available dyes */
  private final Prop<CList<Dye>> availableDyes;

  /** The state of the run - immutable reference to the property contained in {@link #stateMut} */
  private final Prop<RunState> state;

  /**
   * The state of the run -mutable reference to the property shared with the driver (if any) used to start
   * the run.
   */
  private final Prop<RunState> stateMut;

  /** The summary of the device */
  private final Prop<DeviceSummary> summary;

  /** The thread to run the real32 */
  private Real32Runnable runnable;

  /**
   * The profile of the run - immutable reference to the property contained in {@link #profileMut}
   */
  private final Prop<Profile> profile;

  /**
   * The profile of the run - mutable reference to the property shared with the realrunnable (if any) used
   * to start the run.
   */
  private final Prop<Profile> profileMut;

  /** Layout of the available wells */
  private final Prop<Layout> layout;

  /**
   * A flag to say whether the run has completed execution, but is only a
   * run-and-not-saved. This is used for the UI to indicate the state of the
   * "completed" panel
   */
  private final Prop<Boolean> runAndNotSaved;

  // --------------------------------------------------------------------
  // Properties
  // --------------------------------------------------------------------

  /** If the excitation time was auto-adjusted, the implemented excitation time. Not saved to file. */
  private final Prop<Double> autoUsedExcitationTime = editable("autoUsedExcitationTime", (Double) null);

  /** The overall progress of the run from 0 to 1, or negative for unknown. Immutable reference. */
  private final Prop<Double> runProgress;

  /**
   * The approximate time remaining of the run, or negative if unknown. Immutable reference.
   */
  private final Prop<Double> approxSecondsRemaining;

  /** The overall progress of the run from 0 to 1, or negative for unknown. Mutable reference. */
  private final Prop<Double> runProgressMutable;

  /**
   * The approximate time remaining of the run, or negative if unknown. Mutable reference.
   */
  private final Prop<Double> approxSecondsRemainingMutable;

  /**
   * The time expected from the start of a single acquisition to its completion, in seconds, or null if
   * unknown.
   */
  private final Prop<Double> expectedSingleAcquisitionTime;

  /**
   * The interval expected between each acquisition in a continuous acquisition, in seconds, or null if
   * unknown.
   */
  private final Prop<Double> expectedContinuousAcquisitionInterval;

  /** The start time */
  private final Prop<DateTime> startTime = editable("startTime", (DateTime) null);

  /** The completion time */
  private final Prop<DateTime> completionTime = editable("completionTime", (DateTime) null);

  /** Task executor for calculating the scaling factor tasks */
  private final SynchronousTaskExecutor scalingFactorTaskExe;

  /** Task executor for updating the dye calibrations during runs */
  private final SynchronousTaskExecutor dyeCalibrationsTaskExe;

  /**
   * The variant of the optics hardware. [FSO.opticsHardwareVariant]
   */
  private final Prop<Real32OpticsHardwareVariant> opticsHardwareVariant = editableEnum(Real32OpticsHardwareVariant.class, "opticsHardwareVariant", Real32OpticsHardwareVariant.DICHROIC_REV_0);

  /** The version of the procedure used for calibrating flat field. */
  private final Prop<Integer> flatfieldCalibrationProcedureVersion = editable("flatfieldCalibrationProcedureVersion", 0);

  /**
   * The single acquisition scaling factor (automatically calculated) - null if not known.
   */
  private final Prop<Double> singleAcquisitionScalingFactorAsRun = editable("singleAcquisitionScalingFactorAsRun", (Double) null);

  /**
   * The continuous acquisition scaling factor (automatically calculated) - null if not known.
   */
  private final Prop<Double> continuousAcquisitionScalingFactorAsRun = editable("continuousAcquisitionScalingFactorAsRun", (Double) null);

  /** The full identifier (instrument kind plus serial number) of the instrument used for the run */
  private final Prop<String> id = editable("id", (String) null);

  /** A slightly friendlier (but still unique) version of the instrument identifier */
  private final Prop<String> modelId = calculated(String.class, "modelId", id).returning(new Source<String>() {
    @Override
    public String get() {
      // A null id means no instrument data has been recorded yet, so the text is based on the
      // instrument type this build requires.
      String serial = id.get();
      if (serial == null) {
        Real32InstrumentType type = Real32Driver.requiredInstrumentType();
        if (type == null) {
          return "internal build (incomplete run)";
        }
        return type.toUserString() + " (incomplete run)";
      }
      Real32Driver.ValidatedSerial vs = Real32Driver.validateSerial(serial, new ArrayList<String>(), false);
      if (vs == null) {
        return "Real32 unknown model - invalid serial";
      }
      // Only the ten-digit random hex serial format encodes a type; any other format is reported
      // as a prototype.
      if (vs.getFormat() != Real32Driver.SerialFormat.TEN_DIGIT_HEX_RANDOM) {
        return "LC Nano prototype - non 10-digit serial";
      }
      Real32InstrumentType type = Real32InstrumentType.extractType(vs.getNumeric());
      if (type == null) {
        return "Real32 unknown model - unknown type";
      }
      return type.toString();
    }
  });

  /**
   * The variant of the optics hardware, as a friendly string. [FSO.opticsHardwareVariant]
   */
  private final Prop<String> variant;

  /**
   * The additional data stored with this FSORun.
   */
  private final Prop<CMap<String, Object>> additionalData = editableMap(String.class, Object.class, "additionalData");

  /**
   * {@link PathStep} to {@link #driver}
   */
  public static final PathStep<Real32Run, Driver> toDriver = new PathStep<Real32Run, Driver>() {
    @Override
    public Prop<Driver> transform(Real32Run real32Run) {
      return real32Run.driver();
    }
  };

  /**
   * {@link PathStep} to {@link #real32Settings}
   */
  public static final PathStep<Real32Run, Real32RunSettings> toReal32Settings = new PathStep<Real32Run, Real32RunSettings>() {
    @Override
    public Prop<Real32RunSettings> transform(Real32Run real32Run) {
      return real32Run.real32Settings();
    }
  };

  @Override
  public Prop<DateTime> startTime() {
    return startTime;
  }

  @Override
  public Prop<DateTime> completionTime() {
    return completionTime;
  }

  @Override
  public Prop<String> id() {
    return id;
  }

  @Override
  public Prop<String> modelId() {
    return modelId;
  }

  /**
   * The single acquisition scaling factor (automatically calculated) - null if not known.
   */
  public Prop<Double> singleAcquisitionScalingFactorAsRun() {
    return singleAcquisitionScalingFactorAsRun;
  }

  /**
   * The continuous acquisition scaling factor (automatically calculated) - null if not known.
   */
  public Prop<Double> continuousAcquisitionScalingFactorAsRun() {
    return continuousAcquisitionScalingFactorAsRun;
  }

  /**
   * The variant of the optics hardware. [FSO.opticsHardwareVariant]
   */
  public Prop<Real32OpticsHardwareVariant> opticsHardwareVariant() {
    return opticsHardwareVariant;
  }

  public Prop<Integer> flatfieldCalibrationProcedureVersion() {
    return flatfieldCalibrationProcedureVersion;
  }

  @Override
  public DyeInstrumentType getDyeInstrumentType() {
    return Real32OpticsHardwareVariant.dyeInstrumentTypeFromVariant(opticsHardwareVariant.get());
  }

  @Override
  public boolean dyeAvailableForWell(Dye dye, int i) {
    // Dyes available for wells are all available for REAL32
    return true;
  }

  @Override
  public Prop<Double> expectedSingleAcquisitionTime() {
    return expectedSingleAcquisitionTime;
  }

  @Override
  public Prop<Double> expectedContinuousAcquisitionInterval() {
    return expectedContinuousAcquisitionInterval;
  }

  @Override
  public Prop<CMap<String, Object>> additionalData() {
    return additionalData;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T getAdditionalData(String key, Class<T> cls) {
    Object r = additionalData.get().get(key);
    if (r == null) {
      return null;
    }
    // A value of the wrong type returns null, the same as a missing key.
    if (cls.isAssignableFrom(r.getClass())) {
      return (T) r;
    }
    return null;
  }

  @Override
  public <T> void putAdditionalData(String key, Class<T> cls, T value) {
    additionalData.get().put(key, value);
  }

  @Using({"acquisitions", "notifications", "temperatures", "settings", "state", "summary", "profile",
      "spectralWavelengths"})
  private Real32Run(FSOAcquisitions acquisitions, NotificationsDefault notifications,
      TemperaturesDefault temperatures, Real32RunSettings settings, RunState state,
      DeviceSummary summary, Profile profile, SpectralWavelengths wavelengths) {
    // TODO: Explicitly require wavelengths?
    fsoAcquisitions = create(FSOAcquisitions.class, "fsoAcquisitions", acquisitions);
    this.acquisitions = createSuper(Acquisitions.class, "acquisitions", fsoAcquisitions);
    this.notifications = create(Notifications.class, "notifications", notifications);
    this.temperatures = create(Temperatures.class, "temperatures", temperatures);
    this.real32Settings = create(Real32RunSettings.class, "real32Settings", settings);
    this.fsoSettings = createSuper(FSODeviceRunSettings.class, "fsoSettings", real32Settings);
    this.settings = createSuper(DeviceRunSettings.class, "settings", real32Settings);
    // The state and profile are held as editable props with read-only views published, so only
    // this class can change them.
    this.stateMut = PropImmutable.editable(RunState.class, "stateMut", state);
    this.state = addProp(ViewProp.unmodifiableProp("state", stateMut));
    this.profileMut = PropImmutable.editable(Profile.class, "profileMut", profile);
    this.profile = addProp(ViewProp.unmodifiableProp("profile", profileMut));
    this.layout = create(Layout.class, "layout", new Layout32());
    this.summary = editable(DeviceSummary.class, "summary", summary);
    this.runAndNotSaved = editable("runAndNotSaved", false);

    // Progress starts at 0, and the remaining time starts at -1, meaning unknown.
    this.runProgressMutable = Props.editable("runProgressMutable", 0.0);
    this.runProgress = addProp(ViewProp.unmodifiableProp("runProgress", runProgressMutable));
    this.approxSecondsRemainingMutable = Props.editable("approxSecondsRemainingMutable", -1.0);
    this.approxSecondsRemaining = addProp(ViewProp.unmodifiableProp("approxSecondsRemaining", approxSecondsRemainingMutable));

    this.driver = addProp(PCR.driverLookupProp(Real32Driver.TYPE_NAME));

    // Calculate the available dyes from those in settings, and from the driver
    final Prop<CMap<Dye, FSODyeCalibration>> dyeCalibrations =
        Props.mapFrom(Dye.class, FSODyeCalibration.class, this).via(toReal32Settings).to(Real32RunSettings.toDyeCalibrations);
    final Prop<CList<Dye>> dyesFromDriver = Props.listFrom(Dye.class, this).via(toDriver).to(Driver.toAvailableDyes);
    Calculation<List<Dye>> availDyesCalc = Props.calculationOn(dyeCalibrations, dyesFromDriver).returning(new Source<List<Dye>>() {
      @Override
      public List<Dye> get() throws NoInstanceAvailableException {
        // The TreeSet removes dyes that appear in both the settings and the driver, and gives a
        // sorted order.
        SortedSet<Dye> dyes = new TreeSet<Dye>();

        // First from settings
        Map<Dye, FSODyeCalibration> cals = dyeCalibrations.get();
        if (cals != null) {
          dyes.addAll(cals.keySet());
        }

        // Then from driver
        List<Dye> fromDriver = dyesFromDriver.get();
        if (fromDriver != null) {
          dyes.addAll(fromDriver);
        }
        return new ArrayList<Dye>(dyes);
      }
    });
    this.availableDyes = createList(Dye.class, "availableDyes", new CListCalculated<Dye>(availDyesCalc));

    this.expectedSingleAcquisitionTime = calculated(Double.class, "expectedSingleAcquisitionTime", real32Settings, this.state).returning(new Source<Double>() {
      @Override
      public Double get() throws NoInstanceAvailableException {
        return real32Settings.get().expectedSingleAcquisitionTime(Real32Run.this.state.get());
      }
    });
    this.expectedContinuousAcquisitionInterval = calculated(Double.class, "expectedContinuousAcquisitionInterval", real32Settings, this.state).returning(new Source<Double>() {
      @Override
      public Double get() throws NoInstanceAvailableException {
        return real32Settings.get().expectedContinuousAcquisitionInterval(Real32Run.this.state.get());
      }
    });
    this.variant = calculated(String.class, "variant", opticsHardwareVariant, this.state).returning(new Source<String>() {
      @Override
      public String get() throws NoInstanceAvailableException {
        RunState runState = Real32Run.this.state.get();
        // The variant is shown only once the run has executed or is executing; before that it is
        // null.
        if (runState == RunState.BEFORE_EXECUTION) {
          return null;
        }
        return Real32OpticsHardwareVariant.dyeInstrumentTypeFromVariant(opticsHardwareVariant().get()).toString();
      }
    });

    // Configure the calculation of the scaling factor
    Task s = BuildTask.on(real32Settings, opticsHardwareVariant, continuousAcquisitionScalingFactorAsRun, singleAcquisitionScalingFactorAsRun, flatfieldCalibrationProcedureVersion).withResponse(new CancellableResponse() {
      @Override
      public void respond(AtomicBoolean cancelled) {
        Props.acquire();
        try {
          // With normalisation off, the neutral factors 1.0 and 1.0 are applied, so raw
          // intensities pass through unchanged.
          FSOAcquisitionsIntensityScaleFactors f = new FSOAcquisitionsIntensityScaleFactors(1.0, 1.0);
          if (real32Settings.get().normaliseIntensityValues().get()) {
            // If there is a scaling factor for this run, use it
            // Otherwise determine it - for old saved experiments
            Double cont = continuousAcquisitionScalingFactorAsRun.get();
            if (cont == null) {
              cont = continuousAcquisitionScalingFactorFor(opticsHardwareVariant.get());
            }
            Double single = singleAcquisitionScalingFactorAsRun.get();
            if (single == null) {
              single = singleAcquisitionScalingFactorFor(opticsHardwareVariant.get());
            }
            // Version 0 means the flat field was calibrated by the earlier procedure; both factors
            // are scaled by 144/1024 = 0.140625, so for example 2.0 becomes 0.28125. Any other
            // version leaves the factors as stored or looked up.
            if (flatfieldCalibrationProcedureVersion.get() == 0) {
              //  Corrections for calibration procedure improvements
              double factor = 144.0 / 1024.0;
              cont *= factor;
              single *= factor;
            }
            f = new FSOAcquisitionsIntensityScaleFactors(cont, single);
          }
          fsoAcquisitions.get().setIntensityScaleFactors(f);
        } finally {
          Props.release();
        }
      }
    });
    scalingFactorTaskExe = new SynchronousTaskExecutor(s);

    // Configure the continuous calculation of the dye calibration mapping
    Task u = BuildTask.on(real32Settings, opticsHardwareVariant).withResponse(new CancellableResponse() {
      @Override
      public void respond(AtomicBoolean cancelled) {
        Props.acquire();
        try {
          DyeManagement.Result r =
              DyeManagement.update(real32Settings.get().allDyeCalibrations().get(),
                  real32Settings.get().dyeCalibrations().get(), getDyeInstrumentType());
          System.out.println("Ran DyeManagement.update(), got " + r);
          if (r.changed()) {
            real32Settings.get().allDyeCalibrations().get().replace(r.all());
            real32Settings.get().dyeCalibrations().get().replace(r.used());
          }
        } finally {
          Props.release();
        }
      }
    });
    dyeCalibrationsTaskExe = new SynchronousTaskExecutor(u);
  }

  @Override
  public Prop<String> variant() {
    return variant;
  }

  /**
   * Get the scaling factor for intensity results for single acquisitions
   * 
   * @param variant Optics hardware variant to get calibration for.
   * @return The appropriate scaling factor
   */
  public double singleAcquisitionScalingFactorFor(Real32OpticsHardwareVariant variant) {
    return real32Settings().get().singleAcquisitionScalingFactor(variant);
  }

  /**
   * Get the scaling factor for intensity results for continuous acquisitions
   * 
   * @param variant Optics hardware variant to get calibration for.
   * @return The appropriate scaling factor
   */
  public double continuousAcquisitionScalingFactorFor(Real32OpticsHardwareVariant variant) {
    return real32Settings().get().continuousAcquisitionScalingFactor(variant);
  }

  /**
   * Create an FSORun, with an FSOAcquisitions generated using the given settings
   * 
   * @param summary DeviceSummary to associate with run
   * @return The fso run
   */
  static Run create(DeviceSummary summary) {
    // Get the run settings
    Real32RunSettings settings = new Real32RunSettings();
    settings.updateRunSettings(); // TODO: Do we need this here, or just on Real32Run.start ?

    // Create the run from the acquisitions
    Real32Run run = new Real32Run(new FSOAcquisitions(settings), NotificationsDefault.create(), TemperaturesDefault.create(),
        settings, RunState.BEFORE_EXECUTION, summary, null, LinearSpectralWavelengths.createForVenkman01());
    return run;
  }

  @Override
  public void abort() throws RunStateException {
    // Abort is valid only during execution. If the run is not held in this instance, nothing
    // happens.
    if (state.get() == RunState.BEFORE_EXECUTION) {
      throw new RunStateException("Run has not yet started");
    }
    if (state.get() == RunState.AFTER_EXECUTION) {
      throw new RunStateException("Run has already completed");
    }
    if (runnable != null) {
      runnable.abort();
    }
  }

  @Override
  public Prop<Acquisitions> acquisitions() {
    return acquisitions;
  }

  @Override
  public Prop<Notifications> notifications() {
    return notifications;
  }

  @Override
  public Prop<Profile> profile() {
    return profile;
  }

  @Override
  public Prop<DeviceRunSettings> settings() {
    return settings;
  }

  @Override
  public Prop<CList<Dye>> availableDyes() {
    return availableDyes;
  }

  @Override
  public Prop<Boolean> runAndNotSaved() {
    return runAndNotSaved;
  }

  public Prop<Double> autoUsedExcitationTime() {
    return autoUsedExcitationTime;
  }

  /** The settings specific to the REAL32 instrument */
  public Prop<Real32RunSettings> real32Settings() {
    return real32Settings;
  }

  @Override
  public Prop<FSOAcquisitions> fsoAcquisitions() {
    return fsoAcquisitions;
  }

  @Override
  public Prop<Double> runProgress() {
    return runProgress;
  }

  @Override
  public Prop<Double> approxSecondsRemaining() {
    return approxSecondsRemaining;
  }

  /** Mutable reference to overall progress of the run from 0 to 1, or negative for unknown */
  protected Prop<Double> runProgressMutable() {
    return runProgressMutable;
  }

  /** Mutable reference to approximate time remaining of the run, or negative if unknown */
  protected Prop<Double> approxSecondsRemainingMutable() {
    return approxSecondsRemainingMutable;
  }

  public Prop<Driver> driver() {
    return driver;
  }

  /**
   * Minimum free space to keep on USB devices for protocol data, in MiB
   */
  protected static final double minFreeMiB = 500;

  /**
   * Minimum write speed for USB devices
   */
  protected static final double minUSBWriteSpeedMiBPerS = 0.6;

  /**
   * When true, do a file write speed test
   */
  protected static final boolean TEST_USB_SPEED = true;

  /**
   * Perform a single test of USB drive transfer speed
   * 
   * @param target Target file. Must not exist already!
   * @param sizeKB Transfer size to test, in KB. 1KB = 1024 bytes. 10MB = 10240 KB, 500MB = 512000 KB.
   * @return Time taken to complete transfer, in seconds
   * @throws IOException If transfer speed could not be measured
   */
  private static final double singleUSBDriveTest(File target, int sizeKB) throws IOException {
    StopWatch stopWatch = new StopWatch();
    FileOutputStream fileStream = new FileOutputStream(target);
    try {
      FileChannel fileChannel = fileStream.getChannel();
      ByteBuffer buffer = ByteBuffer.allocate(1024);
      for (int i = 0; i < sizeKB; ++i) {
        fileChannel.write(buffer);
        // The rewind reuses the same 1 KiB buffer; each write drains it, and without the rewind
        // the later writes would write nothing.
        buffer.rewind();
      }
      // Both the channel force and the descriptor sync are needed so that the time covers the data
      // reaching the drive, not just the OS cache.
      fileChannel.force(true);
      fileStream.getFD().sync();
      // Stop timer
      double s = stopWatch.stop();
      // The file is deleted after timing; the caller must give a path that does not exist, as it
      // gets overwritten and then removed.
      target.delete();
      System.out.println("Wrote " + sizeKB + "KiB in " + s + "s.");
      return s;
    } finally {
      fileStream.close();
    }
  }

  /**
   * Measure the transfer speed on a USB file.
   * 
   * @param target A file on the drive being tested. Must not aleady exist.
   * @return Measured speed in MiB/s
   * @throws IOException If speed could not be estimated, e.g. if the correct data could not be transferred
   *         to the USB
   */
  private static final double measureFileWriteSpeed(final File target) throws IOException {
    final AtomicReference<Double> speed = new AtomicReference<Double>(null);
    final AtomicReference<IOException> exception = new AtomicReference<IOException>(null);
    SwingWorker<IOException, Object> worker = new SwingWorker<IOException, Object>() {
      @Override
      protected IOException doInBackground() {
        // Trial test first - speed of writing 100KB
        double estimate = 0;
        try {
          estimate = singleUSBDriveTest(target, 100);
          // If 100 KiB takes more than 5 s, the 10 MiB test would take well over 8 minutes, so the
          // drive is reported as too slow.
          if (estimate > 5) {
            return new IOException("USB drive performance is too slow to measure.");
          }
          // Next, test writing to disk
          int kb = (1024 * 10); // 10mb
          double secs = singleUSBDriveTest(target, kb);
          // Calculate speed in MiB/s
          speed.set((double) (kb / 1024) / secs);
        } catch (IOException e) {
          return new IOException("USB drive speed test could not write to drive:\n", e);
        }
        return null;
      }

      @Override
      protected void done() {
        try {
          // doInBackground returns its failure instead of throwing it, so a non-null result here
          // is the error to report.
          IOException e = get();
          if (e != null) {
            exception.set(e);
            speed.set(null);
          }
        } catch (InterruptedException e) {
          exception.set(new IOException("USB drive speed test was interrupted", e));
          speed.set(null);
        } catch (ExecutionException e) {
          exception.set(new IOException("USB drive speed test could not be executed", e));
          speed.set(null);
        }
      }
    };
    // Blocks behind a busy dialog until the worker's done method has filled speed or exception.
    DialogAndWorkerUtil.busyDialogWhileRunning(null, "Please wait...", "Testing USB drive speed.", worker);
    IOException eIO = exception.get();
    Double s = speed.get();
    if (eIO != null) {
      throw eIO;
    } else if (s == null) {
      throw new IOException("USB drive speed test failed for unknown reason.");
    } else {
      return s;
    }
  }

  /**
   * This override only delegates to start(Project); the instrument argument is ignored because the
   * instrument is chosen from the driver.
   */
  @Override
  public synchronized void start(Project project, Instrument instrument) throws RunStateException {
    start(project);
  }

  public void start(final Project project) throws RunStateException {
    Experiment experiment;
    Props.acquire();
    try {
      experiment = project.experiment().get();
      final Profile profile = experiment.profile().get();
      if (state.get() == RunState.DURING_EXECUTION) {
        throw new RunStateException("Run has already been started");
      }
      if (state.get() == RunState.AFTER_EXECUTION) {
        throw new RunStateException("Run has already completed");
      }
      // The run needs at least one stage somewhere; phases that exist but are all empty are
      // rejected as well.
      boolean hasStage = false;
      for (Phase p : profile.phases().get()) {
        if (!p.stages().get().isEmpty()) {
          hasStage = true;
        }
      }
      if (!hasStage) {
        throw new RunStateException("Please add at least one Phase before running.");
      }

      // Try to connect to instrument
      Driver d = driver.get();
      if (!(d instanceof Real32Driver)) {
        throw new RunStateException("Invalid driver for this run");
      }
      int stageCount = ProfileDefault.countStages(profile);
      // 4000 stages is the limit this instrument supports, and it is checked before the instrument
      // is chosen or anything is stored.
      if (stageCount > 4000) {
        throw new RunStateException("Invalid profile for this instrument - contains " + stageCount
            + " stages, only " + 4000 + " stages are supported.");
      }
      Real32Driver disc = (Real32Driver) d;
      final Real32RunSettings runSettings = real32Settings.get();
      // Get a specific instrument
      Real32Instrument inst = disc.chooseInstrument();
      // Returning with no instrument leaves the state at BEFORE_EXECUTION, and settings have not
      // yet been stored.
      if (inst == null) {
        // Do nothing if no instrument
        return;
      }

      // Save the run settings running to knowledge base for next run
      runSettings.storeAsRun();

      // Create the tempreatures nano instance used for the runs additional data
      TemperaturesNano tempNano = TemperaturesNano.create();
      putAdditionalData("TEMPERATURES_NANO_ADDITIONAL_DATA_KEY", TemperaturesNano.class, tempNano);

      // Special case for USB
      if (inst.isUSB().get()) {
        // Runs later on the Swing thread, after the Props lock has been released, because drive
        // selection and the message dialogs need the UI thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            try {
              File f =
                  USBUtils.selectAndTestUSBDrive(Real32Plugin.usbTriggerFilename(), TEST_USB_SPEED,
                      TEST_USB_SPEED ? minUSBWriteSpeedMiBPerS : 0.0, true, minFreeMiB);
              if (f == null) {
                return;
              }

              // Save and reload the project to a temp directory
              File tempDir = File.createTempFile("PPFTEMP", ".ppf");
              tempDir.deleteOnExit();
              PCR.fileSaver().save(project, tempDir);

              // Save the profile to a temp directory
              File profFile = saveOffline(profile, runSettings.disablePreheatBlock().get());

              // Bundle together the reloaded project and profile as a segmented PPF
              List<Segment> segments = new ArrayList<Segment>();
              // The segment names are what the instrument reads from the bundle, so they must stay
              // as written.
              segments.add(new Segment("profile.ppp", profFile));
              segments.add(new Segment("project.ppf", tempDir));
              SegmentedPPF ppf = new SegmentedPPF(segments);

              // Save the overall PPF to the USB
              try {
                ppf.saveToFile(f);
              } finally {
                ppf.dispose();
              }
            } catch (RunStateException e) {
              JOptionPane.showMessageDialog(null, "Cannot start run from USB:\n" + e.getMessage());
            } catch (IOException e) {
              JOptionPane.showMessageDialog(null, "Cannot write to USB drive:\n" + e.getMessage());
            }
          }
        });
      } else {
        // The state is set to DURING_EXECUTION and the profile is locked before the thread starts,
        // so a second start is refused and the profile cannot be edited while the runnable uses
        // it.
        stateMut.set(RunState.DURING_EXECUTION);
        runSettings.instrumentId().set(inst.id().get());
        profileMut.set(profile);
        profile.lock(true);
        runSettings.locked().set(true);
        runnable = new Real32Runnable(this, profile, fsoAcquisitions.get(), runSettings, inst);
        new Thread(runnable).start();
      }
    } finally {
      Props.release();
    }
  }

  /**
   * Mark the run as completed.
   */
  void markComplete() {
    // runAndNotSaved is set before the state changes, so anything reacting to AFTER_EXECUTION
    // already sees the completed panel flag.
    runAndNotSaved().set(true);
    stateMut.set(RunState.AFTER_EXECUTION);
    // An auto-save failure is only printed; the run still stays completed.
    if (PCR.getGeneralConfig().get().autoSave().get()) {
      try {
        PCR.autoSaveRunsProject(Real32Run.this,
            new File(PCR.getGeneralConfig().get().autoSaveDirectory().get()));
      } catch (IOException e1) {
        e1.printStackTrace();
        // TODO: What now?
      }
    }
  }

  @Override
  public void dispose(boolean awtAvailable) {
    // The task executors and acquisitions are closed before the state check, so they are released
    // even when the call then throws during execution.
    scalingFactorTaskExe.dispose();
    dyeCalibrationsTaskExe.dispose();
    fsoAcquisitions().get().close(awtAvailable);
    // Ensure the profile is unlocked
    Props.acquire();
    try {
      // Disposal of a run that never executed leaves its state alone. Disposing during execution
      // throws, while a finished run is reverted so its profile is unlocked.
      if (state.get() == RunState.BEFORE_EXECUTION) {
        // Do nothing
        return;
      } else if (state.get() == RunState.DURING_EXECUTION) {
        throw new RuntimeException("Cannot convert to a template while a run is being executed.");
      } else {
        // Clear the run
        revertToBeforeExecution(true);
      }
    } finally {
      Props.release();
    }
  }

  @Override
  public void convertToTemplate() throws RunStateException {
    // Ensure the profile is unlocked
    Props.acquire();
    try {
      if (state.get() == RunState.BEFORE_EXECUTION) {
        // Do nothing
        return;
      } else if (state.get() == RunState.DURING_EXECUTION) {
        throw new RunStateException("Cannot convert to a template while a run is being executed.");
      } else {
        // Clear the run
        revertToBeforeExecution(true);
      }
    } finally {
      Props.release();
    }
  }

  /**
   * Returns the run to BEFORE_EXECUTION: it clears results, unlocks the profile and settings, and
   * resets the recorded instrument data to defaults. Notifications are cleared only when
   * revertProfileToSettings is true.
   */
  public void revertToBeforeExecution(boolean revertProfileToSettings) {
    Props.acquire();
    try {
      runAndNotSaved.set(false);
      temperatures().get().contents().get().clear();
      fsoAcquisitions().get().clear();
      if (revertProfileToSettings) {
        notifications().get().contents().get().clear();
      }
      autoUsedExcitationTime.set(null);
      stateMut.set(RunState.BEFORE_EXECUTION);
      // The profile is unlocked before the reference is cleared, since after this it can no longer
      // be reached to unlock it.
      if (profile.get() != null) {
        profile.get().lock(false);
      }
      profileMut.set(null);
      real32Settings.get().locked().set(false);
      additionalData().get().clear();
      startTime().set(null);
      completionTime().set(null);
      id().set(null);

      // TODO - replace with defaults from settings, once settings are editable (?)
      opticsHardwareVariant().set(Real32OpticsHardwareVariant.DICHROIC_REV_0);
      flatfieldCalibrationProcedureVersion.set(0);
      singleAcquisitionScalingFactorAsRun().set(null);
      continuousAcquisitionScalingFactorAsRun().set(null);
    } finally {
      Props.release();
    }
  }

  @Override
  public Prop<RunState> state() {
    return state;
  }

  @Override
  public Prop<DeviceSummary> summary() {
    return summary;
  }

  @Override
  public Prop<Temperatures> temperatures() {
    return temperatures;
  }

  @Override
  public Prop<Layout> layout() {
    return layout;
  }

  @Override
  public void loadOffline(Prop<Double> progress, Profile profile, SegmentedPPF segmentedPPF) throws IOException {
    // Check we are in 'BEFORE_EXECUTION' state
    System.out.println("Loading offline");
    // Loading is allowed only into a run that has not executed, so results already loaded or
    // recorded are never overwritten.
    if (state().get() != RunState.BEFORE_EXECUTION) {
      System.out.println("State is " + state().get() + " so not loading offline.");
      return;
    }

    File spectralCalibrationFile = null;
    File fsoWellOrderingFile = null;
    File dyeCalibrationsFile = null;
    File profileFile = null;
    File icdFile = null;
    // All five instrument segments are required; a missing one, given either as an IOException or
    // as a null file, is reported as a run file that is not valid.
    try {
      spectralCalibrationFile = segmentedPPF.segmentNamed("spectral_calibration.bsc").getFile();
      fsoWellOrderingFile = segmentedPPF.segmentNamed("fso_well_ordering.fwo").getFile();
      dyeCalibrationsFile = segmentedPPF.segmentNamed("dye_calibrations.dcf").getFile();
      profileFile = segmentedPPF.segmentNamed("profile.ppr").getFile();
      icdFile = segmentedPPF.segmentNamed("icd.bin").getFile();
    } catch (IOException e) {
      throw new IOException(
          "Instrument data is missing from file - please check this is a valid run file, \nand that the run has been completed on an instrument.");
    }

    // Check that that all the calibration files are not null
    if (spectralCalibrationFile == null || fsoWellOrderingFile == null || dyeCalibrationsFile == null
        || profileFile == null || icdFile == null) {
      throw new IOException(
          "Instrument data is missing from file - please check this is a valid run file, \nand that the run has been completed on an instrument.");
    }


    // Prepare to read from file
    long size = profileFile.length();
    FileInputStream profFileStream = new FileInputStream(profileFile);
    try {
      FileChannel channel = profFileStream.getChannel();

      // Collect all the temperatures from the file
      List collectedTemperatures = new LinkedList();
      Target temperaturesTarget = Targets.toCollection(collectedTemperatures);

      // Stream from the file
      ChannelPacketSource source = new ChannelPacketSource(channel, size, progress);

      // Send packets to the required places
      // Specify the other values to be derived from packet info
      SpectralCalibrationData specCal = null;
      FSOWellOrdering wellOrdering = null;
      try {
        specCal = SpectralCalibrationData.loadFromFile(spectralCalibrationFile);
        wellOrdering = FSOWellOrdering.loadFromFile(fsoWellOrderingFile);

        // Update the dye calibrations
        List<FSODyeCalibration> extractedDyes = Real32Driver.readAndUpdateDyeCalibrations(dyeCalibrationsFile);
        updateFromDyes(extractedDyes);

        // Read the serial number
        InitialConnectionData data = InitialConnectionData.parseFile(icdFile);
        // Only keep the id if its serial type is acceptable
        if (Real32Driver.isSerialTypeAcceptable(data.id())) {
          id().set(data.id());
        } else {
          id().set(null);
        }
      } catch (IOException e) {
        throw new IOException("Could not load instrument data - please check this is a valid run file.");
      }

      // Check if the serial number is valid and suitable for the build
      if (id().get() == null) {
        throw new IOException("Could not load instrument data - data is from the wrong instrument model/version.");
      }

      // Load profile last, so that the project will be left with the same profile on exit as on entry
      // TODO: This is naughty because it is bypassing the property...
      profileMut.set(profile);

      List<Phase> phases = new ArrayList<Phase>(profileMut.get().phases().get());
      // -1 is used unless god mode is enabled, in which case the meltDownsampleFactor setting is
      // passed on.
      int meltDownsample = -1;
      if (PCR.godModeEnabled()) {
        meltDownsample = real32Settings().get().meltDownsampleFactor().get();
      }
      Real32Targets targets =
          new Real32Targets(fsoAcquisitions.get(), temperaturesTarget, notifications.get(), specCal,
              wellOrdering, phases, this, null, null, null, real32Settings().get().reallyUseDark(), null, null, meltDownsample);
      try {
        // Collect and send packet to the targets
        PacketDelegator.collectPacketsUntilExit(source, new Real32ExitCondition(), targets.getTargets());
      } catch (Exception e) {
        String msg =
            "Experiment data may be incomplete.\nPlease ensure that the instrument has finished the run before removing the USB drive.\nThe run is finished only when the lid opens and displays a turquoise color.\n";
        if (e.getMessage() != null) {
          msg += "\n" + e.getMessage();
        }
        throw new IOException(msg, e);
      }
      // Temperatures are gathered in a separate list and added in one step after all packets are
      // read.
      temperatures.get().contents().get().addAll(collectedTemperatures);

      // Lock the profile and settings, and record the run state change:
      profile.lock(true);
      real32Settings.get().locked().set(true);
      stateMut.set(RunState.AFTER_EXECUTION);

      // To indicate run has been done, but is not saved
      runAndNotSaved().set(true);
    } finally {
      profFileStream.close();
    }
  }

  /**
   * Get the payloads for resetting the camera
   * 
   * @return List of additional payloads
   */
  public static List<Payload> resetCameraPayloads() {
    // These register writes to the camera are sent in this order at the start of every saved
    // profile. The same register 13 is set to 1 and then to 0, so the order matters.
    List<Payload> payloads = new ArrayList<Payload>();
    payloads.add(Real32Payloads.opticsI2C(13, 1));
    payloads.add(Real32Payloads.opticsI2C(13, 0));
    payloads.add(Real32Payloads.opticsI2C(30, 1792));
    payloads.add(Real32Payloads.opticsI2C(9, 10000));
    payloads.add(Real32Payloads.opticsI2C(98, 1177));
    payloads.add(Real32Payloads.opticsI2C(96, 15));
    payloads.add(Real32Payloads.opticsI2C(97, 15));
    payloads.add(Real32Payloads.opticsI2C(99, 15));
    payloads.add(Real32Payloads.opticsI2C(100, 15));
    payloads.add(Real32Payloads.opticsI2C(53, 103));
    payloads.add(Real32Payloads.opticsI2C(7, 2));
    return payloads;
  }

  /**
   * Save the given profile offline, as a temp file, including all the instrument-dependent details needed.
   * The temp file will be deleted on exit.
   * 
   * @param profile Profile to save
   * @param disablePreheatBlock Should be blocking the preheat block to be activated
   * @return Created temp file
   * @throws RunStateException If the profile is not compatible with the run
   * @throws IOException If the file cannot be created
   */
  public File saveOffline(Profile profile, boolean disablePreheatBlock) throws RunStateException,
      IOException {
    // The file is deleted when the JVM exits, so it must be copied or bundled before then.
    File temp = File.createTempFile("pcr_profile_packets", ".ppp");
    temp.deleteOnExit();

    FileOutputStream fos = new FileOutputStream(temp);
    try {
      FileChannel channel = fos.getChannel();
      // Write each packet to file:
      int packetId = 1;

      // Create the stages list
      List<Phase> phases = profile.phases().get();
      List<Stage> stages = new ArrayList<Stage>();
      for (Phase p : phases) {
        for (Stage s : p.stages()) {
          stages.add(s);
        }
      }

      // Write the magic number to the start of the file
      ByteBuffer magicBuf = ByteBuffer.allocate(4);
      // The header integers are written little-endian; ByteBuffer defaults to big-endian, so this
      // order must be set before any putInt.
      magicBuf.order(ByteOrder.LITTLE_ENDIAN);
      magicBuf.clear();
      magicBuf.putInt(PPP_MAGIC_NUMBER);
      magicBuf.flip();
      while (magicBuf.hasRemaining()) {
        channel.write(magicBuf);
      }

      // Write a random value to the file
      magicBuf.clear();
      // A fresh random integer is written into each file as the second header word, so two saves
      // of the same profile give different files.
      magicBuf.putInt(new Random().nextInt());
      magicBuf.flip();
      while (magicBuf.hasRemaining()) {
        channel.write(magicBuf);
      }

      // Reset camera
      List<Payload> cameraPayloads = resetCameraPayloads();

      // Get the payloads for optics and stage
      Real32RunSettings realSettings = real32Settings().get();
      // The payloads are generated before the count is written because the count depends on their
      // sizes; the header cannot be written until these lists exist.
      Real32OpticsAndStagePayloads opticsAndStagePayloads =
          Real32Driver.opticsAndStagePayloads(profile, realSettings, summary().get());
      List<Payload> opticsPayloads = opticsAndStagePayloads.getOpticsPayloads();
      List<StagePayload> stagePayloads = opticsAndStagePayloads.getStagePayloads();

      // Write the total payload count to the file for instrument to know how much to pull in
      // Note that we write this AFTER generating the payloads
      // 2 required for "dark" and "continuous dark"
      // 1 for "end of profile" payload
      magicBuf.clear();
      // Header count of packets that follow: camera reset payloads, optics payloads, 2 for the
      // dark and continuous dark payloads, one per stage payload, 1 if the preheat block is
      // disabled, and 1 for the end-of-profile payload. It must match the payloadToChannel calls
      // below exactly, so adding or removing a written payload means changing this sum too. For
      // example 11 camera, 5 optics and 40 stage payloads with preheat disabled give 11 + 5 + 2 +
      // 40 + 1 + 1 = 60.
      magicBuf.putInt(cameraPayloads.size() + opticsPayloads.size() + 2 + stagePayloads.size() + (disablePreheatBlock ? 1 : 0) + 1);
      magicBuf.flip();
      while (magicBuf.hasRemaining()) {
        channel.write(magicBuf);
      }

      // Send to the file
      for (Payload p : cameraPayloads) {
        PacketIO.payloadToChannel(p, packetId++, channel);
      }
      for (Payload p : opticsPayloads) {
        PacketIO.payloadToChannel(p, packetId++, channel);
      }

      // Write the dark and continuous dark payloads
      PacketIO.payloadToChannel(Real32Payloads.opticsDarkModulo(realSettings.darkModulo().get()), packetId++, channel);
      PacketIO.payloadToChannel(Real32Payloads.opticsContinuousDarkModulo(realSettings.continuousDarkModulo().get()), packetId++, channel);

      for (StagePayload p : stagePayloads) {
        PacketIO.payloadToChannel(p, packetId++, channel);
      }

      // Disable hot start preheat block if requested
      if (disablePreheatBlock) {
        PacketIO.payloadToChannel(Real32Payloads.disableHotStartPreheatBlock(), packetId++, channel);
      }

      // Write the "end of profile" payload
      PacketIO.payloadToChannel(Real32Payloads.endOfProfile(), packetId++, channel);

      // Flush file
      channel.force(false);
    } finally {
      fos.close();
    }
    return temp;
  }

  /**
   * Fill in the stage-index based maps from the phases list
   * 
   * @param phases Profile phases
   * @param phaseByStage Map to fill stage index to parent phase index
   * @param stageInPhaseByStage Map to fill stage index to index of the stage within the phase
   */
  static void generateStageIndices(Iterable<Phase> phases, Map<Integer, Integer> phaseByStage,
      Map<Integer, Integer> stageInPhaseByStage) {
    // Stage indices are global and count across all phases in order. For example, phases with 2
    // and 3 stages give stage 3 mapped to phase 1 and to stage 1 within that phase.
    int phasei = 0;
    int stagei = 0;
    for (Phase p : phases) {
      int s = 0;
      for (Stage st : p.stages()) {
        // Both maps are filled only for stages that exist, so a phase with no stages takes a phase
        // index but adds no entries.
        stageInPhaseByStage.put(stagei, s);
        phaseByStage.put(stagei, phasei);
        ++s;
        ++stagei;
      }
      ++phasei;
    }
  }

  @Override
  public void updateOnLoad(Set<ProjectUpdateEffect> effects) {
    DeviceSummary expectedSummary = Real32Driver.makeSummary();
    // The stored summary is replaced with the current driver summary whenever they differ, and the
    // caller is told through effects.
    if (!expectedSummary.equals(this.summary.get())) {
      this.summary.set(expectedSummary);
      effects.add(ProjectUpdateEffect.DEVICE_SUMMARY_UPDATED);
    }
  }

  @Override
  public Prop<FSODeviceRunSettings> fsoSettings() {
    return fsoSettings;
  }

  /**
   * Load the "factory calibrations" - the dye calibrations shipped as resources.
   * 
   * @return the factory calibrations that could be loaded
   */
  public static List<FSODyeCalibration> factoryCalibrations() {
    List<FSODyeCalibration> results = new ArrayList<FSODyeCalibration>();
    for (Dye d : Real32Driver.factorySpecifiedDyes()) {
      // Load up all the types, starting at index 0.
      boolean end = false;
      int typeIndex = 0;
      // Resources are probed as name.fsd, then name_type1.fsd, name_type2.fsd and so on, and
      // probing stops at the first index with no resource. A gap in the numbering hides every
      // later type.
      while (!end) {
        String extraResourceSuffix = (typeIndex == 0) ? "" : "_type" + typeIndex;
        try {
          InputStream in = Real32Run.class.getResourceAsStream(d.name().get() + extraResourceSuffix + ".fsd");
          if (in != null) {
            // The resource is copied to a temp file because the calibration loader reads from a
            // File and not from a stream.
            File temp = File.createTempFile(d.name().get(), "fsd");
            FileOutputStream fileOut = new FileOutputStream(temp);
            byte[] bytes = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = in.read(bytes)) > 0) {
              fileOut.write(bytes, 0, bytesRead);
            }
            fileOut.close();
            in.close();
            FSODyeCalibration cal = Real32Driver.updateDyeCalibration(FSODyeCalibration.fileLoader().load(temp));
            results.add(cal);
            System.out.println("Got calibration for " + d.name().get() + " at type index " + typeIndex);
          } else {
            System.out.println("No more types of dye " + d.name().get() + " at type index " + typeIndex);
            end = true;
          }
        } catch (IOException e) {
          System.out.println("Could not load resource for dye " + d.name().get() + " at type index " + typeIndex
              + ": " + e.getMessage());
          logger.warning("Could not load resource for dye " + d.name().get() + " at type index " + typeIndex
              + ": " + e.getMessage());
        }
        typeIndex++;
      }
    }
    return results;
  }

  /**
   * Receive new Dyes
   */
  public void updateFromDyes(List<FSODyeCalibration> dyes) {
    String msg = "Received new dyes: ";
    for (FSODyeCalibration d : dyes) {
      msg += d.toString() + " ";
    }
    logger.fine(msg);
    System.out.println(msg);

    Props.acquire();
    try {
      List<FSODyeCalibration> runDyes = new ArrayList<FSODyeCalibration>(real32Settings.get().allDyeCalibrations().get());

      // Replace the ones recieved from instrument
      for (FSODyeCalibration d : dyes) {
        int index = runDyes.indexOf(d);
        if (index < 0) {
          // This dye is not already there, add it
          runDyes.add(0, d);
          System.out.println("Added dye cal from the instrument (" + d + ") that was not present in the experiment");
        } else {
          // The dye was already there so replace it
          FSODyeCalibration repd = runDyes.set(index, d);
          System.out.println("Replaced experiment dye cal (" + repd + ") with dye cal from the instrument (" + d
              + ")");
        }
      }

      // Add factory built ins where missing
      List<FSODyeCalibration> builtIns = Real32Run.factoryCalibrations();
      msg = "Available factory calibrations: ";
      for (FSODyeCalibration d : builtIns) {
        msg += d.toString() + " ";
      }
      logger.fine(msg);
      System.out.println(msg);
      // Factory calibrations only fill gaps, so they never override an experiment or instrument
      // calibration that compares equal.
      for (FSODyeCalibration d : builtIns) {
        if (!runDyes.contains(d)) {
          System.out.println("Added dye cal from factory defaults (" + d + ") that was not present in the experiment or instrument");
          runDyes.add(d);
        } else {
          System.out.println("Discarded dye cal from factory defaults (" + d + ") that was already present in the experiment or instrument");
        }
      }

      // Set the experiment dyes to be the updated run dyes
      real32Settings().get().allDyeCalibrations().get().replace(runDyes);
      msg = "Set experiment dye cals to: ";
      for (FSODyeCalibration d : runDyes) {
        msg += d.toString() + " ";
      }
      logger.fine(msg);
      System.out.println(msg);
    } finally {
      Props.release();
    }
  }

  @Override
  public Prop<CList<Run>> subRuns() {
    // There are no subruns for a real32run
    return null;
  }
}
