/*
 * Maps packet type numbers from a REAL instrument run to handlers that turn those packets into
 * notifications, temperature points, spectral acquisitions, captured images and run progress. All
 * wiring happens in the constructor. It derives stage indices and time estimates from the phases,
 * chooses an optional spectral converter and optional playback data, then registers one anonymous
 * Target per packet type; types 4, 6 and 7 share a single spectral handler. The handlers share
 * mutable fields: the current flat stage index, the oversample caches, the saturation tallies, the
 * time offset and the remaining-time estimate. Packet times only become DateTimes after a "time"
 * string message sets the offset, and the Start, stage and End progress packets drive cache resets
 * and the progress bar.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.Packet;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.fso.impl.LinearSpectralWavelengths;
import com.norratro.fso.opticalcalibration.SpectralCalibrationData;
import com.norratro.fso.opticalcalibration.SpectralConverter;
import com.norratro.imaging.image.impl.BinaryImageDefault;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.NoSuchAcquisitionException;
import com.norratro.pcr.acquisition.PerWellTarget;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.nano.temperature.TemperaturePointNano;
import com.norratro.pcr.driver.nano.temperature.TemperaturesNano;
import com.norratro.pcr.driver.real32.HgArLamp.HgArLamp;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsReading;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsReadingDecoder;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsStore;
import com.norratro.pcr.driver.real32.dna.NanoDNA;
import com.norratro.pcr.driver.real32.filterstepper.FilterStepper;
import com.norratro.pcr.driver.real32.keithley.KeithleyContinuousThread;
import com.norratro.pcr.driver.real32.servoshutter.ServoShutter;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.ErrorNotification;
import com.norratro.pcr.notification.impl.NotificationDefault;
import com.norratro.pcr.notification.impl.PreheatingTemperatureNotification;
import com.norratro.pcr.notification.impl.SessionEndedNotification;
import com.norratro.pcr.notification.impl.StageStartedNotification;
import com.norratro.pcr.notification.impl.TemperatureNotification;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.profile.impl.ProfileUtils;
import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.pcr.temperature.impl.TemperaturePointDefault;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.joda.time.DateTime;
import org.tornetro.collection.CList;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Target;
import org.tornetro.view.info.Severity;

/**
 * {@link Target} implementations for reading {@link Packet}s from the REAL instrument,
 * and passing them back out as appropriate diagnostic data.
 * <p>
 * This class is responsible for translating between {@link Packet}s as read from
 * the instrument and the real PCR data structures that contain
 * the real data acquired during a run.
 * 
 */
public class Real32Targets {
    
    /**
     * Multiplies the used excitation time from a type 82 packet to give the integration time
     * recommended to the user. For example, a used time of 2 s gives a recommendation of 0.6 s,
     * which is shown as "0.6".
     */
    private static final double RECOMMENDED_AMPLIFICATION_INTEGRATION_TIME_FACTOR = 0.3;
    
    /**
     * Receives detail from dateTimeFromPacket's offset setup, from parse failures in string
     * messages, and from stage index failures.
     */
    private static final Logger logger = GeneralUtils.logger(Real32Targets.class);
    
    /**
     * When true, dateTimeFromPacket uses each packet's own time counter. When false, every packet
     * maps to the offset time itself, because the count stays 0.
     */
    private static final boolean USE_PACKET_TIME = true;
    
    /**
     * Maps packet type number to handler. It is filled only in the constructor, and getTargets
     * hands it out as is.
     */
    private final HashMap<Integer, Target<Packet>> targets = new HashMap<Integer, Target<Packet>>();
    
    /**
     * Counts saturated per-well readings from live, non-dark acquisitions. One well saturating in
     * three readings adds three. It is reported in a warning at End.
     */
    private int saturationCount = 0;
    /**
     * Holds the zero-based regions that saturated. The sorted set lists each well once and in
     * ascending order in the End warning, however many of its readings saturated.
     */
    private SortedSet<Integer> saturationWells = new TreeSet<Integer>();
    
    /**
     * Counts used for light calibration.
     */
    public static final double COUNTS_FOR_LIGHT_CAL = 48000;
    public static final double SAFE_SECONDS_PER_COUNT = 1.25e-5;

    /**
     * The wavelength grid and the spectral filter settings below are passed to the
     * SpectralConverter that the constructor builds when calibration data is present.
     */
    public static final SpectralWavelengths SPECTRAL_WAVELENGTHS = LinearSpectralWavelengths.createForVenkman01();
    public static final double SPECTRAL_FILTER_SD = 0.5;
    public static final int SPECTRAL_FILTER_RADIUS = 10;
    public static final int SPECTRAL_CHANNEL_COUNT = 400;
    
    public static final double INITIAL_TEMPERATURE = 30;
    public static final int MAX_STAGE_COUNT = 4000;
    public static final double MAX_INITIAL_RAMP = 2;
    
    public static final double SECONDS_TO_INSTRUMENT = 16384;
    public static final double CELSIUS_TO_BENTIGRADE = 100000;
    
    protected static final int MIN_HBLANK = 9;
    protected static final int MAX_HBLANK = 2047;
    protected static final int DEFAULT_HBLANK = MIN_HBLANK;

    protected static final int MIN_EXPOSURE = 10;
    protected static final int MAX_EXPOSURE = 16300;
    
    protected static final long MAX_CLOCK_SETTING = 3145728L;
    protected static final long MIN_CLOCK_SETTING = MAX_CLOCK_SETTING/6L;
    
    /**
     * Saturation is recorded only for regions below this bound.
     */
    protected static final int WELL_COUNT = 32;
    
    /**
     * Receives every notification raised by the handlers and by handleProgress.
     */
    private final Notifications notifications;
    /**
     * Converts between the instrument's flat stage numbers and phase/stage positions, and supplies
     * the expected completion time of each flat stage used for progress.
     */
    private final ProfileUtils.StageIndices stageIndices;
    /**
     * Used only to produce user-facing stage names in StageStartedNotification.
     */
    private final List<Phase> phases;
    /**
     * The run whose settings, additional data, progress and timing fields the handlers read and
     * update.
     */
    private final Real32Run run;
    /**
     * Instrument time, in seconds, of the latest point in the previous temperature packet. It is
     * null until the first packet, so that packet only sets a baseline and elapses no time.
     */
    private Double previousUpdateTime = null;
    /**
     * When non-null, recorded temperatures and acquisitions replace the live ones, while live
     * packets still supply the timing.
     */
    private final PlaybackData playbackData;
    /**
     * Holds one iterator per playback acquisition index, so successive readings at the same index
     * step through the recorded list. It is cleared at End.
     */
    private Map<AcquisitionIndex, Iterator<FSOAcquisition>> playbackAcquisitionsIterators = new HashMap<AcquisitionIndex, Iterator<FSOAcquisition>>();
    
    
    
    /**
     * Set by each stage progress packet and reset to -1 at End. The full-capture image handler
     * reads it to decide which stage an image belongs to.
     */
    int currentFlatStageIndex = -1; // Start from an invalid stage index.
    
    // The estimated total time is generated from the complete run
    private double estimatedTotalTime;
    // The estimated time remaining starts off at the estimated total
    // time, and is reduced as each measurement is received.
    private double estimatedTimeRemaining;
    
    /**
     * Optional. When present, it is started with the wall-clock time when the Start progress
     * packet arrives.
     */
    private final KeithleyContinuousThread keithleyThread;
    
    // Per-well acquisitions gathered so far for the current oversample
    final List<List<FSOAcquisition>> cachedOversamples = new ArrayList<List<FSOAcquisition>>();
    /**
     * Same layout as cachedOversamples, holding dark modulo acquisitions instead. Each entry is
     * one per-well list in well order. It is emptied when a stage starts and whenever it is
     * averaged or discarded.
     */
    final List<List<FSOAcquisition>> cachedDarkModuloOversamples = new ArrayList<List<FSOAcquisition>>();
    
    protected static final boolean DARK_MODULO_REGRESSION = true;
    // Maximum number of previous cycles' dark modulo acquisitions kept for regression
    private final int darkModuloRegressionCount = 4;
    /**
     * Averaged dark modulo sets from recent hold stages, oldest first. The oldest entries are
     * removed before each addition, so the size stays at or below darkModuloRegressionCount.
     */
    final List<List<FSOAcquisition>> previousCycleDarkModuloAcquisitions = new ArrayList<List<FSOAcquisition>>();
    
    /**
     * Create targets to handle received packets.
     * @param acquisitions
     * @param temperatures
     * @param notifications
     * @param data
     * @param wellOrdering
     * @param phases
     * @param run
     * @param keithleyThread
     * @param hgarLamp
     * @param filters
     * @param useDark
     * @param shutter
     * @param setVBlank
     * @param meltDownsampleFactor
     */
    @SuppressWarnings("AssignmentToCollectionOrArrayFieldFromParameter")
    public Real32Targets(
    		final PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions,
    		final Target<TemperaturePoint> temperatures,
    		final Notifications notifications,
    		SpectralCalibrationData data,
    		final FSOWellOrdering wellOrdering,
    		final List<Phase> phases,
    		final Real32Run run,
            final KeithleyContinuousThread keithleyThread,
            final HgArLamp hgarLamp,
            final FilterStepper filters,
            final boolean useDark,
            final ServoShutter shutter,
            final Runnable setVBlank,
            final int meltDownsampleFactor
    		)
    {
        // Formats to at most two decimal places, so 0.6 becomes "0.6" and 0.1234 becomes "0.12".
        final DecimalFormat integrationTimeFormat = new DecimalFormat("0.##");
        // Formats to exactly one decimal place, so 94.96 becomes "95.0".
        final DecimalFormat tempFormat = new DecimalFormat("0.0");
        
        this.notifications = notifications; 
        this.phases = phases;
        // The run's summary, initial temperature, expected single acquisition time and settings
        // must all be present here, because each optional value is read with get().
        this.stageIndices = ProfileUtils.generateStageIndices(phases,
                run.summary().get().initialTemperature().get(), run.expectedSingleAcquisitionTime().get(),
                run.settings().get());
        this.run = run;
        
        this.keithleyThread = keithleyThread;
        
        // These are shared by the image handler and the spectral handler. Atomic holders let the
        // anonymous classes update values captured from effectively final locals.
        final AtomicInteger acquisitionCount = new AtomicInteger(0);
        final AtomicBoolean darkReceived = new AtomicBoolean(false);
        
        // Remaining time starts equal to the total. Temperature packets and stage progress packets
        // then lower it.
        this.estimatedTotalTime = stageIndices.expectedTotalCompletionTime();
        this.estimatedTimeRemaining = estimatedTotalTime;
        
        // Calibration can only be disabled in god mode, with the calibration disable flag set
        boolean calibrationDisabled = PCR.godModeEnabled() && run.real32Settings().get().spectralCalibrationDisabled().get();
        
        // Create spectral converter from spectral calibration data, if not null and calibration enabled
        final SpectralConverter spectralConverter;
        // A null converter makes handleAcquisition pass raw spectra through unchanged. That
        // happens when there is no calibration data, or when calibration is disabled in god mode.
        if (data != null && !calibrationDisabled) {
            spectralConverter = new SpectralConverter(data, SPECTRAL_WAVELENGTHS, SPECTRAL_FILTER_SD,
                SPECTRAL_CHANNEL_COUNT, SPECTRAL_FILTER_RADIUS);
        } else {
            spectralConverter = null;
        }
        
        // Only a registered Real32Driver can supply playback data. Any other driver type, or none,
        // leaves playback off.
        PlaybackData playbackDataTmp = null;
        Driver driver = PCR.driverByType(Real32Driver.TYPE_NAME);
        if (driver instanceof Real32Driver) {
            Real32Driver real32Driver = (Real32Driver) driver;
            playbackDataTmp = real32Driver.getPlaybackData(run);
        }
        this.playbackData = playbackDataTmp;
        
        Real32InstrumentConfiguration instrumentConfiguration = wellOrdering.instrumentConfiguration();
        // The optics variant is recorded on the run now, before any packet arrives, because the
        // Start progress packet reads it to choose the acquisition scaling factors.
        if (instrumentConfiguration != null && instrumentConfiguration.opticsHardwareVariant().get() != null) {
            System.out.println("Set optics hardware variant to config value, " + instrumentConfiguration.opticsHardwareVariant().get());
            run.opticsHardwareVariant().set(instrumentConfiguration.opticsHardwareVariant().get());
        } else {
            System.out.println("Set optics hardware variant to default dichroic rev 0, since there was no config (or null optics hardware variant)");
            run.opticsHardwareVariant().set(Real32OpticsHardwareVariant.DICHROIC_REV_0);
        }
        
        // Start/stop/stage progress
        targets.put(2, new Target<Packet>() {
            @Override
            public void put(Packet o) {
                // The decoded progress packet is passed with a timestamp that is null until the
                // time offset has been received.
                ProgressPacket progressPacket = ProgressPacket.unmarshal(o.data());
                handleProgress(progressPacket, dateTimeFromPacket(o));
            }
        });
        
        // Run aborted
        targets.put(3, new Target<Packet>() {
            @Override
            public void put(Packet o) {
                // Aborts only raise a warning. Run progress, caches and the stage index are left
                // as they were.
                notifications.add(new NotificationDefault(
                        Severity.WARNING,
                        "Aborted",
                        "Run aborted",
                        dateTimeFromPacket(o)));
            }
        });

        // The decoder is itself the packet target for type 9001, and it forwards each decoded
        // reading to the targets added to it below.
        final DiagnosticsReadingDecoder diagnosticsDecoder = new DiagnosticsReadingDecoder();
        targets.put(9001, diagnosticsDecoder);

        diagnosticsDecoder.addTarget(new Target<DiagnosticsReading>() {
            @Override
            public void put(DiagnosticsReading diagnostics) {
                // Readings are stored once a time offset has arrived, or at any time in god mode.
                // The store is created on the first stored reading and kept in the run's
                // additional data under a fixed key.
                if (PCR.godModeEnabled() || timeOffsetReported) {
                    DiagnosticsStore diagnosticsStore = run.getAdditionalData("DIAGNOSTICS_ADDITIONAL_DATA_KEY", DiagnosticsStore.class);
                    if (diagnosticsStore == null) {
                        diagnosticsStore = new DiagnosticsStore();
                        run.putAdditionalData("DIAGNOSTICS_ADDITIONAL_DATA_KEY", DiagnosticsStore.class, diagnosticsStore);
                    }
                    diagnosticsStore.put(diagnostics);
                }
            }
        });
        
        // Amplification scan integration time scan results
        targets.put(82, new Target<Packet>() {
            @Override
            public void put(Packet o) {
                
                // The used excitation time read from the packet drives both the recommendation
                // text and the run fields set below.
                LightScanResultPacket lightPacket = LightScanResultPacket.unmarshal(o.data());
                double integrationTime = lightPacket.getUsedExcitationTime();
                String integrationTimeS = integrationTimeFormat.format(
                        (RECOMMENDED_AMPLIFICATION_INTEGRATION_TIME_FACTOR)*integrationTime);
                notifications.add(new NotificationDefault(
                        Severity.INFO,
                        "Recommended Amplification Integration Time " + integrationTimeS + "s.",
                        "Measurement of dye brightness gave Recommended Amplification Integration Time of " + integrationTimeS + "s.",
                        dateTimeFromPacket(o)));
                
                // The unscaled time is stored here; the 0.3 factor applies only to the displayed
                // recommendation.
                run.autoUsedExcitationTime().set(integrationTime);
                
                // With melt optimisation on, the continuous scaling factor as run becomes the
                // reciprocal of the excitation time, so 0.5 s gives 2.0. The Start progress packet
                // also sets this field, so whichever of the two arrives last wins.
                if (run.real32Settings().get().optimiseMeltAcquisitions()) {
                    System.out.println(
                            "Real32 melt optimisation excitation time " + integrationTime + " => " +
                            "scaling factor " + (1 / integrationTime) + ", setting cts. acquisition scaling factor as run"
                            );
                    run.continuousAcquisitionScalingFactorAsRun().set((1 / integrationTime));
                }
                
            }
        });
        
        // Generic/raw string messages
        targets.put(9999, new Target<Packet>() {
            @Override
            public void put(Packet o) {
                // Prefixes are tested in order and the first match wins. Comparisons ignore case
                // through toLowerCase or toUpperCase, while the notification text keeps the
                // original string.
                String s = StringMessagePacket.unmarshal(o.data());
                
                if (s.toLowerCase().startsWith("time ")) {
                    // For "time 1700" the text after the prefix is "1700". setTimeOffset treats
                    // that number as seconds since the epoch at instrument time 0.
                    String timeString = s.substring("time ".length()).trim();
                    try {
                        long millis = Long.parseLong(timeString);
                        // The packet's own time counter is passed on only for logging.
                        setTimeOffset(millis, o.time());
                    } catch (NumberFormatException nfe) {
                        logger.log(Level.SEVERE,
                                "Got invalid time string '" + timeString + "'");
                    }
                } else if (s.toLowerCase().startsWith("update lid_heating ")) {
                    // Updates the UI about current lid temperature as it is heating.
                    String temperatureStringBT = s.substring("update lid_heating ".length()).trim();
                    try {
                        // The integer is in the instrument's temperature units and is converted to
                        // Celsius for display. A value that does not parse is logged, and no
                        // notification is raised.
                        int temperatureInt = Integer.parseInt(temperatureStringBT);
                        double temperatureCelsius = Real32Driver.bentigradeToCelsius(temperatureInt);
                        notifications.add(new TemperatureNotification(
                                Severity.UPDATE,
                                "Waiting for heated lid, temperature "
                                    + tempFormat.format(temperatureCelsius) + "C",
                                "Waiting for heated lid to reach temperature before starting run. "
                                    + "Current temperature is "
                                    + tempFormat.format(temperatureCelsius) + "C, "
                                    + "note external surface of instrument lid may be hot.",
                                dateTimeFromPacket(o),
                                temperatureCelsius));
                    } catch (NumberFormatException nfe) {
                        logger.log(Level.SEVERE,
                                "Got invalid lid temperature string '" + temperatureStringBT + "'");
                    }
                } else if (s.toUpperCase().startsWith("UPDATE HOT WAIT TIMED OUT")) {
                    // The whole message becomes both title and detail, and it is classed as a lid
                    // thermal deviation failure.
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTimeFromPacket(o),
                            ErrorNotification.Type.LidThermalDeviation));
                } else if (s.toUpperCase().startsWith("OUT_FIFO_OVERFLOW")) {
                    // The instrument's output buffer overflowed, so data has been lost.
                    String message = "Data could not be read from instrument, and the available buffer space on instrument was exhausted. Data has been lost and cannot be recovered.";
                    // A buffer overflow means readings are gone, so it is raised as an error
                    // notification rather than as a plain log line.
                    notifications.add(new ErrorNotification(
                            Severity.ERROR,
                            "Data lost (instrument buffer overflow)",
                            message,
                            dateTimeFromPacket(o),
                            ErrorNotification.Type.BufferOverflow));
                } else if (s.toUpperCase().startsWith("UPDATE HOT WAIT PELTIERS TIMED OUT")) {
                    // This prefix is distinct from the earlier "UPDATE HOT WAIT TIMED OUT" test,
                    // because the two texts differ after "WAIT". It gets the same lid thermal
                    // deviation classification.
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTimeFromPacket(o),
                            ErrorNotification.Type.LidThermalDeviation));
                    
                } else if (s.toUpperCase().startsWith("UPDATE HOT WAIT LID")) {
                    
                    // Strip leading commas/whitespace, then split on commas/whitespace
                    String[] tokens = s.replaceAll("^[,\\s]+", "").split("[,\\s]+");
                    // These defaults stay in place for any key the message leaves out:
                    // temperatures at 0 and flags at false.
                    double lid_temp = 0;
                    double a_temp = 0;
                    double b_temp = 0;
                    boolean lid_ready = false;
                    boolean plate_ready = false;
                    boolean plate_loaded = false;
                    boolean lid_open = false;
                    
                    // Each token is treated as a possible key whose value is the next token.
                    for (int i = 0; i < tokens.length; i++) {
                        try {
                            // "LID OPEN" is the lid-open flag, not a temperature, so LID is parsed
                            // as a temperature only when the next token is not OPEN.
                            if (tokens[i].toUpperCase().equals("LID") && !tokens[i+1].toUpperCase().equals("OPEN")) {
                                lid_temp = Real32Driver.bentigradeToCelsius(Integer.parseInt(tokens[i+1]));
                            }
                            if (tokens[i].toUpperCase().equals("A")) {
                                a_temp = Real32Driver.bentigradeToCelsius(Integer.parseInt(tokens[i+1]));
                            }
                            if (tokens[i].toUpperCase().equals("B")) {
                                b_temp = Real32Driver.bentigradeToCelsius(Integer.parseInt(tokens[i+1]));
                            }
                        } catch (NumberFormatException nfe) {
                            // The parse failure is logged and the scan continues, so that value
                            // keeps its default.
                            logger.log(Level.SEVERE,
                                    "Got invalid lid temperature string '" + tokens[i+1] + "'");
                        }
                        // READY after DISPLAY sets lid_ready, and any other READY sets
                        // plate_ready. For this flag and the two below, only the exact token "1"
                        // counts as true.
                        if (tokens[i].toUpperCase().equals("READY")) {
                            // Need to determine if Display or Plate Ready 0 or 1
                            if (tokens[i-1].toUpperCase().equals("DISPLAY")) {
                                lid_ready = tokens[i+1].equals("1");
                            } else {
                                plate_ready = tokens[i+1].equals("1");
                            }
                        }
                        if (tokens[i].toUpperCase().equals("LOADED")) {
                            plate_loaded = tokens[i+1].equals("1");
                        }
                        if (tokens[i].toUpperCase().equals("OPEN")) {
                            lid_open = tokens[i+1].equals("1");
                        }
                    }
                    
                    // The lid temperature goes into the title. Every parsed value and flag is
                    // passed on for the preheating display.
                    notifications.add(new PreheatingTemperatureNotification(
                            Severity.UPDATE,
                            "Waiting for heated lid, temperature "
                                + tempFormat.format(lid_temp) + "C",
                            "Waiting for heated lid to reach temperature before starting run. "
                                + "Current temperature is "
                                + tempFormat.format(lid_temp) + "C",
                            dateTimeFromPacket(o),
                            lid_temp,
                            a_temp,
                            b_temp,
                            lid_ready,
                            plate_ready,
                            plate_loaded,
                            lid_open));
                    
                } else if (s.toUpperCase().startsWith("UPDATE LID AT TEMPERATURE")) {
                    // This notification carries no timestamp. The vertical blanking callback runs
                    // at this point, and only if one was supplied.
                    notifications.add(new NotificationDefault(
                            Severity.UPDATE,
                            "Heated lid at temperature, waiting for stabilisation.",
                            "Heated lid at temperature, waiting for stabilisation."));
                    
                    if (setVBlank != null) {
                        setVBlank.run();
                    }
                    
                } else if (s.toUpperCase().startsWith("L2F_CALIBRATION")) {
                    // L2F calibration result: a count and two instrument times
                    String[] tokens = s.split(" ");
                    if (tokens.length == 4) {
                        try {
                            int l2fcalResult = Integer.parseInt(tokens[1]);
                            int l2fcalTime1 = Integer.parseInt(tokens[2]);
                            int l2fcalTime2 = Integer.parseInt(tokens[3]);
                            // A result is reported only when the second time is later than the
                            // first and the count is positive. Otherwise the message is printed to
                            // standard output.
                            boolean validCalibration = (l2fcalTime2 > l2fcalTime1 && l2fcalResult > 0);
                            if (validCalibration) {
                                // The rate divides the count by the time difference over 16000.0,
                                // then by 1e6. For example, count 8000000 with times 0 and 16000
                                // gives 8000000 / 1.0 / 1e6 = 8.0.
                                notifications.add(new NotificationDefault(
                                    Severity.UPDATE,
                                    "Excitation calibrated",
                                    "Excitation calibrated at "
                                    + l2fcalResult / ((l2fcalTime2 - l2fcalTime1) / 16000.0) / 1e6
                                ));
                            } else {
                                System.out.println("Invalid L2F_CALIBRATION message values: '" + s + "'");
                            }
                        } catch (NumberFormatException e) {
                            System.out.println("Invalid L2F_CALIBRATION message: '" + s + "'");
                        }
                    }
                    
                } else if (s.toUpperCase().startsWith("UPDATE LID POWER STABLE")) {
                    notifications.add(new NotificationDefault(
                            Severity.UPDATE,
                            "Heated lid stable, starting run.",
                            "Heated lid stable, starting run."));
                    
                } else if (s.toUpperCase().startsWith("UPDATE FIRMWARE REVISION")) {
                    // The whole message is uppercased before the prefix is replaced, so "update
                    // firmware revision 1.2a" becomes "Firmware revision 1.2A".
                    String s2 = s.toUpperCase().replace("UPDATE FIRMWARE REVISION", "Firmware revision");
                    notifications.add(new NotificationDefault(
                            Severity.UPDATE,
                            s2,
                            s2));
                    
                } else if (s.toLowerCase().startsWith("warning")) {
                    // Pass warnings direct to notifications log.
                    notifications.add(new NotificationDefault(
                            Severity.WARNING,
                            s,
                            s,
                            dateTimeFromPacket(o)));

                } else if (s.toLowerCase().startsWith("error")) {
                    // Any message starting with "error", in any case, is classed as a thermal
                    // error whatever its content.
                    processErrorMessage(notifications, s, dateTimeFromPacket(o));
                    
                } else if (s.toLowerCase().startsWith("failure")) {
                    // Failure messages are sorted by exact text in processFailureMessage.
                    processFailureMessage(notifications, s, dateTimeFromPacket(o));

                } else {

                    // Pass all other raw messages along with a '>> ' prefix direct to notifications log.
                    notifications.add(new NotificationDefault(
                            Severity.FINEST,
                            ">> " + s,
                            ">> " + s,
                            dateTimeFromPacket(o)));

                }                
                
            }
            
            // The full message is both title and detail, and the type is always ThermalError.
            private void processErrorMessage(Notifications notifications, String s, DateTime dateTime) {
                notifications.add(new ErrorNotification(
                            Severity.ERROR,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.ThermalError));
            }
            
            // The message must equal one of the codes exactly. Any extra text, or lowercase
            // letters such as "failure a td", fall through to GeneralError, even though the caller
            // matched "failure" regardless of case.
            private void processFailureMessage(Notifications notifications, String s, DateTime dateTime) {
                if (s.equals("FAILURE A TD")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.PeltierAThermalDeviation));
                    
                } else if (s.equals("FAILURE B TD")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.PeltierBThermalDeviation));
                    
                } else if (s.equals("FAILURE L TD")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.LidThermalDeviation));
                    
                } else if (s.equals("FAILURE A OT")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.PeltierAOverheat));
                    
                } else if (s.equals("FAILURE B OT")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.PeltierBOverheat));
                    
                } else if (s.equals("FAILURE L OT")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.LidOverheat));
                    
                } else if (s.equals("FAILURE L TO")) {
                    // This lid code is classed as a general thermal error, not as a lid deviation
                    // or lid overheat.
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.ThermalError));
                    
                } else if (s.equals("FAILURE F BC")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.GeneralError));
                    
                } else if (s.equals("FAILURE F WD")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.GeneralError));
                    
                } else if (s.equals("FAILURE PAT")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.GeneralError));
                    
                } else if (s.equals("FAILURE LA")) {
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.GeneralError));
                    
                } else {
                    // Use as GeneralError for unknown messages
                    notifications.add(new ErrorNotification(
                            Severity.FAILURE,
                            s,
                            s,
                            dateTime,
                            ErrorNotification.Type.GeneralError));
                }
                
            }
        });
        
        // FPGA DNA message
        targets.put(500, new Target<Packet>() {
            @Override
            public void put(Packet o) {
                // The unmarshalled value is wrapped in a NanoDNA and stored on the run under a
                // fixed additional-data key.
                long nanoDNALongLE = FPGADNAMessagePacket.unmarshal(o.data());
                run.putAdditionalData("NANO_DNA_ADDITIONAL_DATA_KEY", NanoDNA.class, new NanoDNA(nanoDNALongLE));
            }
        });
        
        if (playbackData != null) {
            // If we are in playback mode, use the prior temperatures
            final Iterator<TemperaturePoint> playbackIterator = new ArrayList<TemperaturePoint>(playbackData.getTemperatures().contents().get()).iterator();
            
            targets.put(1, new Target<Packet>() {
                @Override
                public void put(Packet o) {
                    // In playback the live points are used only for their latest time. The points
                    // themselves are not forwarded.
                    final List<TemperaturePointNano> temperaturePoints = TemperaturePacket.unmarshal(o.data());
                    if (temperaturePoints.isEmpty()) {
                        return;
                    }
                    final TemperaturePointNano latestTemperatureReceived = temperaturePoints.get(temperaturePoints.size() - 1);
                    
                    boolean usedAll = false;
                    
                    // Add temperatures from playback data up to the time of the latest received temperature
                    while (playbackIterator.hasNext() && !usedAll) {
                        TemperaturePoint temperatureFromPlayback = playbackIterator.next();
                        if (temperatureFromPlayback.time() >= latestTemperatureReceived.time()) {
                            // Got a temperature later than the latest received, so stop adding temperatures to temperatures
                            usedAll = true;
                        }
                        temperatures.put(temperatureFromPlayback);
                    }

                    if (latestTemperatureReceived != null) {
                        final double latestTimeReceived = latestTemperatureReceived.time();
                        // Elapsed instrument time between packets lowers the remaining-time
                        // estimate. The first packet only records the baseline.
                        if (previousUpdateTime != null) {
                            elapseTime(latestTimeReceived - previousUpdateTime);
                        }
                        previousUpdateTime = latestTimeReceived;
                    }
                }
            });
            
        } else {
            // Otherwise add all the temperatures we received from the instrument
            targets.put(1, new Target<Packet>() {
                @Override
                public void put(Packet o) {
                    TemperaturePoint latestTemperature = null;
                    Collection<TemperaturePointNano> temperaturePoints = TemperaturePacket.unmarshal(o.data());
                    List<TemperaturePoint> temperaturePointsForGUI = new ArrayList<TemperaturePoint>();
                    // The A and B readings are averaged for display, so A 94.0 and B 96.0 give
                    // 95.0. The setpoint and time are kept as received.
                    for (TemperaturePointNano point : temperaturePoints) {
                        // Use the average of the A and B temperatures
                        temperaturePointsForGUI.add(new TemperaturePointDefault(
                            point.time(), (point.tempA() + point.tempB()) / 2.0, point.setpoint()
                        ));
                    }
                    for (TemperaturePoint temperature : temperaturePointsForGUI) {
                        temperatures.put(temperature);
                        latestTemperature = temperature;
                    }
                    // Also store the raw nano temperatures, if the run has a store for them
                    TemperaturesNano nanoTemps =
                            run.getAdditionalData("TEMPERATURES_NANO_ADDITIONAL_DATA_KEY", TemperaturesNano.class);
                    // Raw points are appended only when the run already holds a TemperaturesNano
                    // store; this handler never creates one.
                    if (nanoTemps != null) {
                        CList<TemperaturePointNano> cycleList =  nanoTemps.contents().get();
                        for (TemperaturePointNano point : temperaturePoints) {
                            cycleList.add(point);
                        }
                    }
                    // A packet with no points leaves latestTemperature null, so no time elapses
                    // and the baseline is kept.
                    if (latestTemperature != null) {
                        final double latestTimeReceived = latestTemperature.time();
                        if (previousUpdateTime != null) {
                            elapseTime(latestTimeReceived - previousUpdateTime);
                        }
                        previousUpdateTime = latestTimeReceived;
                    }
                }
                
            });
            
        }

        // Full-frame captures of type 999 go through a FullCaptureTarget built with a 1280 by 1024
        // size. The images it delivers are filed under the HOLD state of the current stage.
        targets.put(999, new FullCaptureTarget(
                new Target<BinaryImageDefault>() {
                    @Override
                    public void put(BinaryImageDefault image) {
                        try {
                            // The stage comes from currentFlatStageIndex, set by the latest
                            // progress packet, not from the image itself. If the index cannot be
                            // converted, the image is dropped with a warning.
                            int phaseIndex = stageIndices.phaseIndexForFlatStageIndex(currentFlatStageIndex);
                            int stageIndex = stageIndices.stageIndexForFlatStageIndex(currentFlatStageIndex);
                            // The image store is created on the first image and then reused from
                            // the run's additional data. Images are keyed by phase, stage and HOLD
                            // state.
                            BinaryImages binaryImages = run.getAdditionalData("BINARY_IMAGE_ADDITIONAL_DATA_KEY", BinaryImages.class);
                            if (binaryImages == null) {
                                binaryImages = new BinaryImages();
                                run.putAdditionalData("BINARY_IMAGE_ADDITIONAL_DATA_KEY", BinaryImages.class, binaryImages);
                            }
                            binaryImages.contents().get().put(
                                    new BinaryImageIndex(phaseIndex, stageIndex, StageState.HOLD),
                                    image);
                            
                            // This counter is shared with the spectral handler, so images and
                            // saved spectral readings advance the same count.
                            acquisitionCount.incrementAndGet();
                            if (hgarLamp != null) {
                                // A lamp failure becomes a notification and does not undo the
                                // image, which has already been stored.
                                try {
                                    hgarLamp.set(darkReceived.get() && acquisitionCount.get() == 0);
                                } catch (IOException e) {
                                    notifications.add(new ErrorNotification(
                                            Severity.ERROR,
                                            "Could not switch on HgAr Lamp after first image.",
                                            "Could not switch on HgAr Lamp after first image:\n" + e.getMessage(),
                                            ErrorNotification.Type.GeneralError));
                                }
                            }
                            if (filters != null) {
                                try {
                                    // The filter stepper moves only once a dark set has been
                                    // received. It is sent the current shared count as the filter
                                    // position.
                                    if (darkReceived.get()) {
                                        filters.toFilter(acquisitionCount.get());
                                        notifications.add(new NotificationDefault(
                                                Severity.INFO,
                                                "Switched to filter after image " + acquisitionCount.get(),
                                                "Switched to filter after image " + acquisitionCount.get()));
                                    }
                                } catch (IOException e) {
                                    notifications.add(new ErrorNotification(
                                            Severity.ERROR,
                                            "Could not switch to filter after image " + acquisitionCount.get(),
                                            "Could not switch to filter after image " + acquisitionCount.get() + "\n" + e.getMessage(),
                                            ErrorNotification.Type.GeneralError));
                                }
                            }
                        } catch (ProfileUtils.FlatStageOutOfBoundsException fsoobe) {
                            // Cannot find this flat stage index, so leave it.
                            logger.log(Level.WARNING,
                                    "Received binary image with no current stage index");
                        }
                    }
                    
                }, 1280, 1024));
        
        // This one handler serves packet types 4, 6 and 7. put is synchronized because it mutates
        // the buffers, the caches and the dark sets held here and in the enclosing fields.
        final Target<Packet> spectralTarget = new Target<Packet>() {
            
            // These buffer the packets of the acquisition in progress, split by type: 4 into acqs,
            // 7 into negAcqs and 6 into posAcqs. They fill until a packet with done set arrives,
            // then are processed and cleared.
            final List<SpectralAcquisitionPacket> acqs = new ArrayList<SpectralAcquisitionPacket>();
            final List<SpectralAcquisitionPacket> negAcqs = new ArrayList<SpectralAcquisitionPacket>();
            final List<SpectralAcquisitionPacket> posAcqs = new ArrayList<SpectralAcquisitionPacket>();
            
            // These are the latest averaged dark sets, one entry per well in well order, kept
            // across stages until a new dark calibration replaces them. Each is null until its
            // first dark calibration completes.
            List<FSOAcquisition> darkAcquisitions = null;
            List<FSOAcquisition> darkAutoExposureAcquisitions = null;

            @Override
            public synchronized void put(Packet o) {
                
                final SpectralAcquisitionPacket spectralAcquisitionPacket = SpectralAcquisitionPacket.unmarshal(o.data());
                // The packet is unmarshalled before its type is checked, so every type reaching
                // here must use the spectral acquisition layout.
                if (o.type() == 4) {
                    
                    acqs.add(spectralAcquisitionPacket);
                    
                } else if (o.type() == 7) {
                    
                    negAcqs.add(spectralAcquisitionPacket);
                    
                } else if (o.type() == 6) {
                    
                    posAcqs.add(spectralAcquisitionPacket);
                    
                } else {
                    // Types other than 4, 6 and 7 are ignored, and the buffers are left untouched.
                    return;
                }

                // If not done, don't process anything yet
                if (!spectralAcquisitionPacket.done) {
                    return;
                }
                
                // Was ramp
                final StageState stageState;
                if (spectralAcquisitionPacket.ramp) {
                    stageState = StageState.RAMP;
                } else {
                    stageState = StageState.HOLD;
                }

                // Check for special acquisitions
                if (spectralAcquisitionPacket.lightScan() || spectralAcquisitionPacket.hotpixelCalibration()
                        || spectralAcquisitionPacket.lightCalibration() || spectralAcquisitionPacket.laser()
                        || spectralAcquisitionPacket.testPattern()) {
                    // Don't do anything with this acquisition
                    
                } else {
                    handleAcquisition(acquisitions, spectralConverter, spectralAcquisitionPacket, stageState);
                }

                // Clearing happens after every processed group, including one that
                // handleAcquisition abandoned on a bad well id, so the next group starts empty.
                acqs.clear();
                negAcqs.clear();
                posAcqs.clear();
            }

            // Valid ids run from 0 to one less than the length of the region map. For example, a
            // map of 32 entries allows ids 0 to 31.
            private boolean checkValidWellId(SpectralAcquisitionPacket spectralAcquisitionPacket) {
                if (spectralAcquisitionPacket.wellID < 0
                        || spectralAcquisitionPacket.wellID >= wellOrdering.regionToWell().length) {
                    logger.severe("Received and discarded spectral acquisition with well id "
                            + spectralAcquisitionPacket.wellID + " outside valid range of 0 to " + (wellOrdering.regionToWell().length - 1));
                    return false;
                }
                return true;
            }
            
            // handleAcquisition converts the buffered packets into one per-well list, caches it,
            // and once an oversample is complete, averages it into a dark set or a dark-corrected
            // light reading.
            private void handleAcquisition(
                    PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions,
                    SpectralConverter spectralConverter,
                    SpectralAcquisitionPacket spectralAcquisitionPacket,
                    StageState stageState) {
                // Both flags come from the done packet and apply to the whole group.
                final boolean darkCal = spectralAcquisitionPacket.darkCalibration();
                final boolean isDarkModuloCycleAcquisition = spectralAcquisitionPacket.darkModulo;
                
                if (PCR.godModeEnabled()) {
                    System.out.println(">>>ACQUISITION, dark? " + darkCal +
                            ", dark modulo? " + isDarkModuloCycleAcquisition +
                            ", time " + spectralAcquisitionPacket.time +
                            ", part of oversample? " + spectralAcquisitionPacket.partOfOversample);
                }
                
                List<FSOAcquisition> acquisitionList = new LinkedList<FSOAcquisition>();
                // The position of each packet within the group is passed to the converter as its
                // channel argument, starting at 0.
                int channel = 0;
                int wellIndex;

                int spectraSize = 0;
                
                // One out-of-range id in any of the three buffers abandons the whole group, and
                // nothing is cached.
                for (SpectralAcquisitionPacket spectralAcquisitionPacket_i : acqs) {
                    if (!checkValidWellId(spectralAcquisitionPacket_i)) {
                        return;
                    }
                }
                
                for (SpectralAcquisitionPacket spectralAcquisitionPacket_i : negAcqs) {
                    if (!checkValidWellId(spectralAcquisitionPacket_i)) {
                        return;
                    }
                }
                
                for (SpectralAcquisitionPacket spectralAcquisitionPacket_i : posAcqs) {
                    if (!checkValidWellId(spectralAcquisitionPacket_i)) {
                        return;
                    }
                }
                
                List<SpectralAcquisitionPacket> pertinentAcquisitions = acqs;
                
                // When there are more negative packets than plain ones, and equal numbers of
                // positive and negative, each positive packet is combined with the negative at the
                // same position. For example, 0 plain, 32 positive and 32 negative give 32
                // combined packets. Otherwise the plain list is used and the positive and negative
                // packets are ignored.
                if ((negAcqs.size() > acqs.size()) && (posAcqs.size() == negAcqs.size())) {
                    pertinentAcquisitions = new ArrayList<SpectralAcquisitionPacket>();
                    
                    for (int aa = 0; aa < negAcqs.size(); aa++) {
                        pertinentAcquisitions.add(SpectralAcquisitionPacket.combine(posAcqs.get(aa), negAcqs.get(aa)));
                    }
                }
                
                for (SpectralAcquisitionPacket spectralAcquisitionPacket_i : pertinentAcquisitions) {
                    double[] spectra = spectralAcquisitionPacket_i.spectrum;
                    if (spectralConverter != null) {
                        spectra = spectralConverter.convert(channel, spectra);
                    }

                    spectraSize = spectra.length;
                    wellIndex = spectralAcquisitionPacket_i.wellID;
                    // The well id is mapped to a region. Regions below 16 take tempB and the rest
                    // take tempA, so region 3 uses tempB and region 20 uses tempA.
                    int region = wellOrdering.regionToWell()[wellIndex];
                    
                    double temperature;
                    if (region < 16) {
                        temperature = spectralAcquisitionPacket_i.tempB;
                    } else {
                        temperature = spectralAcquisitionPacket_i.tempA;
                    }
                    
                    // Only record saturation for live, non-dark acquisitions
                    if (!darkCal && playbackData == null) {
                        if (spectralAcquisitionPacket_i.saturated && region < WELL_COUNT) {
                            saturationCount++;
                            saturationWells.add(region);
                        }
                    }
                    
                    acquisitionList.add(new FSOAcquisition(
                            spectralAcquisitionPacket_i.time,
                            temperature,
                            spectralAcquisitionPacket_i.setpoint,
                            spectra,
                            spectralAcquisitionPacket_i.saturated));
                    
                    channel++;
                }
                
                // Reorders by well: entry i of r is the acquisition at position wellToRegion[i] in
                // packet order. If wellToRegion[0] is 5, r starts with the sixth packet's
                // acquisition. acquisitionList must therefore be long enough for every mapped
                // position.
                final List<FSOAcquisition> r = new ArrayList<FSOAcquisition>();
                final int[] reversedWellOrdering = wellOrdering.wellToRegion();
                for (int i = 0; i < reversedWellOrdering.length; i++) {
                    r.add(acquisitionList.get(reversedWellOrdering[i]));
                }
                
                // Dark modulo groups and ordinary groups are cached separately, so they can be
                // averaged and used apart.
                if (isDarkModuloCycleAcquisition) {
                    
                    cachedDarkModuloOversamples.add(r);
                    
                } else {
                    
                    cachedOversamples.add(r);
                    
                }
                
                // A done packet without the oversample flag closes the oversample. If three groups
                // arrive flagged and a fourth arrives unflagged, all four cached sets are averaged
                // into one reading.
                final boolean lastOfOversample = (!spectralAcquisitionPacket.partOfOversample);
                boolean saveAsOneReading = lastOfOversample;
                
                // For melt (ramp) acquisitions, keep accumulating until
                // meltDownsampleFactor acquisitions have been cached
                if (spectralAcquisitionPacket.ramp &&
                        meltDownsampleFactor > 1 &&
                        cachedOversamples.size() < meltDownsampleFactor) {
                    saveAsOneReading = false;
                }
                
                if (saveAsOneReading) {
                    // A completed dark calibration becomes the stored dark set, for auto exposure
                    // or for ordinary light according to the packet flag. Pending dark modulo sets
                    // are discarded, and darkReceived is set so that filter changes may proceed.
                    if (darkCal) {
                        if (spectralAcquisitionPacket.autoExposure) {
                            if (PCR.godModeEnabled()) {
                                System.out.println("Got a new set of dark acquisitions for auto exposure - will use for subsequent auto exposure light acquisitions");
                            }
                            darkAutoExposureAcquisitions = meanAndClearOversamples(cachedOversamples, spectraSize, reversedWellOrdering.length);
                            cachedDarkModuloOversamples.clear();
                        } else {
                            if (PCR.godModeEnabled()) {
                                System.out.println("Got a new set of dark acquisitions - will use for subsequent light acquisitions");
                            }
                            darkAcquisitions = meanAndClearOversamples(cachedOversamples, spectraSize, reversedWellOrdering.length);
                            cachedDarkModuloOversamples.clear();
                        }
                        darkReceived.set(true);
                    } else {
                        
                        if (PCR.godModeEnabled()) {
                            System.out.println("Using " + cachedOversamples.size() + " light acquisitions in oversample");
                        }
                        
                        // This averages the ordinary light sets of the oversample, one entry per
                        // well.
                        List<FSOAcquisition> lightAcquisitions = meanAndClearOversamples(cachedOversamples, spectraSize, reversedWellOrdering.length);
                        List<FSOAcquisition> darkAcquisitionsUsed = null;
                        
                        // Use the specific dark correction for dark auto exposure, if we are doing automatic exposure
                        if (spectralAcquisitionPacket.autoExposure) {
                            if (PCR.godModeEnabled()) {
                                System.out.println("Using auto exposure dark acquisitions for correction");
                            }
                            darkAcquisitionsUsed = darkAutoExposureAcquisitions;
                        } else {
                            if (PCR.godModeEnabled()) {
                                System.out.println("Using dark acquisitions for correction");
                            }
                            darkAcquisitionsUsed = darkAcquisitions;
                        }
                        
                        // Dark modulo acquisitions from this stage override the previous dark acquisitions
                        if (cachedDarkModuloOversamples.size() > 0) {
                            if (PCR.godModeEnabled()) {
                                System.out.println(
                                    "Using " + cachedDarkModuloOversamples.size() +
                                    " dark modulo acquisitions " + 
                                    "for correction instead (overrides previous dark acquisitions)"
                                    );
                            }
                            darkAcquisitionsUsed = meanAndClearOversamples(cachedDarkModuloOversamples, spectraSize, reversedWellOrdering.length);
                            
                            // For holds, keep recent cycles' dark modulo acquisitions and
                            // use a regression over them once there are more than two
                            if (!spectralAcquisitionPacket.ramp) {
                                while (previousCycleDarkModuloAcquisitions.size() >= darkModuloRegressionCount) {
                                    previousCycleDarkModuloAcquisitions.remove(0);
                                }
                                previousCycleDarkModuloAcquisitions.add(darkAcquisitionsUsed);

                                if (previousCycleDarkModuloAcquisitions.size() > 2) {
                                    darkAcquisitionsUsed = DarkModuloRegression.regressionFilter(previousCycleDarkModuloAcquisitions);
                                    // The god mode trace prints entry 20 of the chosen set and of
                                    // each windowed set, so each of those lists must have at least
                                    // 21 wells.
                                    if (PCR.godModeEnabled()) {
                                        System.out.println("Got " + previousCycleDarkModuloAcquisitions.size() +
                                                " previous cycle dark modulo acquisitions, max count " +
                                                darkModuloRegressionCount);
                                        System.out.println("C5 dark acquisition to use:");
                                        for (double channelIntensity : darkAcquisitionsUsed.get(20).getChannels()) {
                                            System.out.print(channelIntensity + "\t");
                                        }
                                        System.out.println();
                                        System.out.println("C5 previous dark acquisitions, oldest first:");
                                        for (int j = 0; j < previousCycleDarkModuloAcquisitions.size(); j++) {
                                            for (double channelIntensity : previousCycleDarkModuloAcquisitions.get(j).get(20).getChannels()) {
                                                System.out.print(channelIntensity + "\t");
                                            }
                                            System.out.println();
                                        }
                                    }
                                }
                            }
                            
                        }

                        // Dark values are subtracted channel by channel, per well, when dark use
                        // is enabled, so a light value of 1200 with a dark value of 200 gives
                        // 1000. The two lists must match in well count, and each dark array must
                        // be at least as long as its light array.
                        if (darkAcquisitionsUsed != null && useDark) {
                            if (PCR.godModeEnabled()) {
                                System.out.println("Using dark acquisitions, subtracting from light.");
                            }
                            for (int i = 0; i < lightAcquisitions.size(); i++) {
                                FSOAcquisition oldAcq = lightAcquisitions.get(i);
                                double[] lightChannels = oldAcq.getChannels();
                                double[] darkChannels = darkAcquisitionsUsed.get(i).getChannels();
                                for (int j = 0; j < lightChannels.length; j++) {
                                    lightChannels[j] -= darkChannels[j];
                                }
                                lightAcquisitions.set(i, oldAcq.withChannels(lightChannels));
                            }
                        }
                        try {
                            // The stage comes from the done packet, not from
                            // currentFlatStageIndex. The well index starts at 0, and playback
                            // replaces it per well.
                            AcquisitionIndex acquisitionIndex = new AcquisitionIndex(
                                    0,
                                    stageIndices.phaseIndexForFlatStageIndex(spectralAcquisitionPacket.stage),
                                    stageIndices.stageIndexForFlatStageIndex(spectralAcquisitionPacket.stage),
                                    stageState);
                            
                            // The count rises once per saved light reading. An invalid stage
                            // throws above before this line, so a dropped reading leaves the count
                            // and the hardware unchanged.
                            acquisitionCount.incrementAndGet();
                            if (filters != null) {
                                try {
                                    // As in the image handler, the filter stepper moves only after
                                    // a dark set, and it is sent the shared count.
                                    if (darkReceived.get()) {
                                        filters.toFilter(acquisitionCount.get());
                                        notifications.add(new NotificationDefault(
                                                Severity.INFO,
                                                "Switched to filter after spectral acq. " + acquisitionCount.get(),
                                                "Switched to filter after spectral acq. " + acquisitionCount.get()));
                                    }
                                } catch (IOException e) {
                                    notifications.add(new ErrorNotification(
                                            Severity.ERROR,
                                            "Could not switch to filter after spectral acq. " + acquisitionCount.get(),
                                            "Could not switch to filter after spectral acq. " + acquisitionCount.get() + "\n" + e.getMessage(),
                                            ErrorNotification.Type.GeneralError));
                                }
                            }
                            if (hgarLamp != null) {
                                try {
                                    hgarLamp.set(darkReceived.get() && acquisitionCount.get() == 0);
                                } catch (IOException e) {
                                    notifications.add(new ErrorNotification(
                                            Severity.ERROR,
                                            "Could not switch on HgAr Lamp after first acq.",
                                            "Could not switch on HgAr Lamp after first acq:\n" + e.getMessage(),
                                            ErrorNotification.Type.GeneralError));
                                }
                            }
                            // Shutter, lamp and filter failures are reported as notifications, and
                            // the reading is still stored afterwards.
                            if (shutter != null) {
                                try {
                                    shutter.light(darkReceived.get() && acquisitionCount.get() == 0);
                                } catch (IOException e) {
                                    notifications.add(new ErrorNotification(
                                            Severity.ERROR,
                                            "Could not open shutter after first acq.",
                                            "Could not close shutter after first acq:\n" + e.getMessage(),
                                            ErrorNotification.Type.GeneralError));
                                }
                            }
                            // In playback the recorded readings are stored in place of the live
                            // ones. Only the live well count is used.
                            if (playbackData != null) {
                                playbackAcquisitions(acquisitionIndex, lightAcquisitions.size());
                            } else {
                                acquisitions.addPerWell(acquisitionIndex, lightAcquisitions);    
                            }
                        } catch (ProfileUtils.FlatStageOutOfBoundsException fsoobe) {
                            // If current stage index doesn't get set to a good value then acquisitions get dropped
                            logger.log(Level.SEVERE, "Acquisition has invalid flat stage index", fsoobe);
                        }
                    }
                } // else: keep accumulating until done
            }

			// For each well, the next recorded acquisition at that well's index is taken. If any
			// well has none, nothing is added for any well, although iterators already advanced
			// for earlier wells stay advanced.
			private void playbackAcquisitions(AcquisitionIndex acquisitionIndex,
					int numWells) {
				List<FSOAcquisition> wellAcquisitions = new ArrayList<FSOAcquisition>(numWells);
				for (int i = 0; i < numWells; i++) {
					Iterator<FSOAcquisition> acquisitionIterator = getPlaybackAcquisitionsIterator(acquisitionIndex.changeWellIndex(i));
					if (acquisitionIterator == null || !acquisitionIterator.hasNext()) {
						// We cannot find an acquisition for this well, so abort
						return;
					}
					wellAcquisitions.add(acquisitionIterator.next());
				}
			    acquisitions.addPerWell(acquisitionIndex, 
        				wellAcquisitions);
			}

			// A missing recorded index returns null and is not cached, so the lookup is tried
			// again for the next reading.
			private Iterator<FSOAcquisition> getPlaybackAcquisitionsIterator(AcquisitionIndex acquisitionIndex) {
				Iterator<FSOAcquisition> playbackIterator = playbackAcquisitionsIterators.get(acquisitionIndex);
				if (playbackIterator == null) {
					try {
			    		playbackIterator = playbackData.getAcquisitions().fsoContents(acquisitionIndex).iterator();
			    	} catch (NoSuchAcquisitionException nsae) {
			    		// We can't find the right acquisition
			    		return null;
			    	}
			    	playbackAcquisitionsIterators.put(acquisitionIndex, playbackIterator);
				}
				return playbackIterator;
			}

			// Averages the time, temperature, setpoint and each channel per well across all sets,
			// and marks a well saturated if any of its sets was. Two sets with a channel at 100
			// and 110 give 105. Each set must hold at least reversedWellOrderingLength entries.
			private List<FSOAcquisition> meanAndClearOversamples(List<List<FSOAcquisition>> oversampleList, int spectraSize, int reversedWellOrderingLength) {

				List<FSOAcquisition> lightAcquisitions;
                logger.fine("Acquisition not part of oversample, " + oversampleList.size()
                        + " acquisitions will now be combined, spectralSize is " + spectraSize
                        + ", wellCount is " + reversedWellOrderingLength + ".");
		        // With a single set, that set's own list is returned unchanged rather than a new
		        // averaged list.
		        if (oversampleList.size() == 1) {
		            // Only one acquisition, so nothing to average
		            lightAcquisitions = oversampleList.get(0);
		        } else {
		            // Multiple acquisitions - average over oversample
		            lightAcquisitions = new ArrayList<FSOAcquisition>();
		            // For an empty list every sum stays 0 and is divided by 0, which in double
		            // arithmetic gives NaN values for each well.
		            double countOfOversample = oversampleList.size();
		            for (int i = 0; i < reversedWellOrderingLength; i++) {
		                double time = 0, temp = 0, setpoint = 0;
		                double[] channels = new double[spectraSize];
		                boolean saturated = false;
		                for (List<FSOAcquisition> oversample : oversampleList) {
		                    FSOAcquisition acq = oversample.get(i);
		                    time += acq.getTime();
		                    temp += acq.getTemp();
		                    setpoint += acq.getSetpoint();
		                    double[] acqChannels = acq.getChannels();
		                    for (int j = 0; j < channels.length; j++) {
		                        channels[j] += acqChannels[j];
		                    }
		                    // The mean is saturated if any acquisition in it was
		                    if (acq.getSaturated()) {
		                        saturated = true;
		                    }
		                }
		                time /= countOfOversample;
		                temp /= countOfOversample;
		                setpoint /= countOfOversample;
		                for (int j = 0; j < channels.length; j++) {
		                    channels[j] /= countOfOversample;
		                }
		                lightAcquisitions.add(new FSOAcquisition(time, temp, setpoint, channels, saturated));
		            }
		        }

		        // The caller's cache is emptied here, so the next oversample starts fresh. The
		        // returned list is unaffected because it is not the cache itself.
		        oversampleList.clear();

				return lightAcquisitions;
			}
        };

        // All three types share one handler, so plain, positive and negative packets accumulate in
        // the same buffers until a done packet arrives.
        targets.put(4, spectralTarget);
        targets.put(6, spectralTarget);
        targets.put(7, spectralTarget);
    }
    
    /**
     * handleProgress handles Start, End, and every other progress type as the start of the flat
     * stage given in the packet.
     */
    private void handleProgress(ProgressPacket progress, DateTime time) {
        if (progress.type == ProgressPacket.ProgressType.Start) {
            notifications.add(new NotificationDefault(
                    Severity.INFO,
                    "Started",
                    "Run has started",
                    time));
            
            // Start resets the remaining time to the total and progress to zero. It then records
            // the scaling factors for the optics variant chosen in the constructor, replacing any
            // continuous factor set earlier by a type 82 packet.
            run.approxSecondsRemainingMutable().set(estimatedTotalTime);

            // Overall run progress is zero
            run.runProgressMutable().set(0d);
            // Record the acquisition scaling factors for the optics hardware variant as used in this run
            run.singleAcquisitionScalingFactorAsRun().set(run.singleAcquisitionScalingFactorFor(run.opticsHardwareVariant().get()));
            run.continuousAcquisitionScalingFactorAsRun().set(run.continuousAcquisitionScalingFactorFor(run.opticsHardwareVariant().get()));
            System.out.println(
                    "Acquisition scaling factors as run, single " +
                    run.singleAcquisitionScalingFactorAsRun().get() +
                    ", continuous " +
                    run.continuousAcquisitionScalingFactorAsRun().get()
                    );

            // Keithley readings begin at the local wall-clock time when Start arrives, not at the
            // packet time.
            if (keithleyThread != null) {
                // Start Keithley readings now
                keithleyThread.startAt(System.currentTimeMillis());
            }
            
            
        } else if (progress.type == ProgressPacket.ProgressType.End) {
            notifications.add(new SessionEndedNotification(
                    Severity.INFO,
                    "Complete",
                    "Run completed",
                    time));
            
            // Wells are listed 1-based, so saturated regions {0, 5} give the text "1 6 ".
            if (saturationCount > 0) {
                String saturatedWellsText = "";
                for (Integer well : saturationWells) {
                    saturatedWellsText += (well + 1) + " ";
                }
                
                notifications.add(new NotificationDefault(
                        Severity.WARNING,
                        "Saturation Warning",
                        "Warning, during the run, " + saturationCount + " readings of well spectra were saturated. \n"
                    + "Saturation was seen in wells: \n" + saturatedWellsText,
                        time));
            }
            
            // Stops change of progress bar indicator
            run.approxSecondsRemainingMutable().set(0d);
            // End forces the progress bar to complete, whatever the estimate had reached.
            run.runProgressMutable().set(1d);
            // And set completion time
            run.completionTime().set(time);
            
            // In playback, the cached iterators are cleared and the driver drops this run's
            // playback data.
            if (playbackData != null) {
            	playbackAcquisitionsIterators.clear();
                // Remove playback data 
                Driver driver = PCR.driverByType(Real32Driver.TYPE_NAME);
                if (driver instanceof Real32Driver) {
                    Real32Driver real32Driver = (Real32Driver) driver;
                    real32Driver.removePlaybackData(run);
                }
            }
            // -1 marks that no stage is current. Images arriving after End cannot be placed.
            currentFlatStageIndex = -1;
            
        } else {
            try {
                // A stage number equal to the flat stage count is one past the last stage. With 40
                // flat stages numbered 0 to 39, stage 40 is the end-of-run auto-scan.
                if (progress.stage == stageIndices.flatStageCount()) {
                    // One beyond the last flat stage is the auto-scan at the end of the run
                    notifications.add(new NotificationDefault(
                            Severity.UPDATE,
                            "Measuring optimised integration time at end of run (auto-scan).",
                            "The instrument is measuring optimised integration time at end of run (auto-scan). "
                            + "This takes around 30 seconds to one minute.",
                            time));
                } else {
                    notifications.add(new StageStartedNotification(
                            Severity.UPDATE,
                            stageIndices.userNameForFlatStageIndex(progress.stage, phases),
                            "Stage Started",
                            time,
                            stageIndices.phaseIndexForFlatStageIndex(progress.stage),
                            stageIndices.stageIndexForFlatStageIndex(progress.stage)));
                }
            } catch (ProfileUtils.FlatStageOutOfBoundsException fsoobe) {
                // If we can't find the corresponding index, just leave it
                logger.log(Level.INFO, "Invalid flat stage index on stage progress", fsoobe);
            }
            
            // Reset oversampling whenever you get a new stage.
            cachedOversamples.clear();
            // Both caches are emptied on each new stage, so an oversample never spans stages. The
            // stored dark sets and the dark modulo window are kept.
            cachedDarkModuloOversamples.clear();
            
            currentFlatStageIndex = progress.stage;
            // Update the elapsed time and the overall info
            if (progress.stage > 0) {
                int completedStage = progress.stage - 1;
                try {
                    double completedStageTime = stageIndices.expectedCompletionTimeForFlatStageIndex(completedStage);
                    estimatedTimeRemaining = estimatedTotalTime - completedStageTime;
                } catch (ProfileUtils.FlatStageOutOfBoundsException fsoobe) {
                    // If index is invalid, just leave it
                    logger.log(Level.INFO, "Invalid flat stage index on stage progress", fsoobe);
                }
                // If the completion lookup failed, the previous estimate is published unchanged.
                run.approxSecondsRemainingMutable().set(estimatedTimeRemaining);
                
                double timeElapsed = estimatedTotalTime - estimatedTimeRemaining;
                run.runProgressMutable().set(timeElapsed / estimatedTotalTime);
            }
        }
    }
    
    /**
     * Converts whole seconds since the epoch to a DateTime by scaling to milliseconds.
     */
    private DateTime secondsFromEpochToDT(long seconds) {
        return new DateTime(seconds * 1000);
    }
    
    /**
     * Holds -1 until the first time message. It is meaningful only once timeOffsetReported is
     * true.
     */
    private long timeOffset = -1;
    /**
     * Gates dateTimeFromPacket and, outside god mode, the storing of diagnostics readings.
     */
    private boolean timeOffsetReported = false;
    /**
     * The offset is taken as epoch seconds at instrument time 0 and also becomes the run start
     * time. The device count is used only for logging.
     */
    private void setTimeOffset(long offset, int deviceTimeCounts) {
        logger.finer("Using offset: " + offset + " at instrument time " + deviceTimeCounts);
        logger.finer("Offset as datetime: " + secondsFromEpochToDT(offset));
        logger.finer("Instrument time in seconds: " + Real32Driver.instrumentTimeToSeconds(deviceTimeCounts));
        timeOffsetReported = true;
        timeOffset = offset;
        run.startTime().set(secondsFromEpochToDT(timeOffset));
        logger.finer("Hence instrument time 0 is at " + secondsFromEpochToDT(timeOffset));
    }
    
    /**
     * Returns null before the offset is known. Afterwards it returns the offset plus the whole
     * seconds of the packet time; the cast truncates, so 12.9 s adds 12 s.
     */
    private DateTime dateTimeFromPacket(Packet o) {
        
        if (!timeOffsetReported) {
            // If we haven't received the time offset yet,
            // there's nothing we can do
            return null;
        }
        
        // Use the time offset to convert the time in the
        // packet into a DateTime
        int timeCounts = 0;
        if (USE_PACKET_TIME) {
            timeCounts = o.time();
        }
        
        double timeSeconds = Real32Driver.instrumentTimeToSeconds(timeCounts);
        long offsetSeconds = (long) (timeSeconds);
        DateTime dt = secondsFromEpochToDT(timeOffset + offsetSeconds);
        return dt;
        
    }

    /**
     * Subtracts the elapsed time from the remaining estimate. With a total of 1000 s and 400 s
     * left, progress is 0.6. Once the estimate goes below zero, the bar holds at 0.99 with 1 s
     * left, so only End shows completion.
     */
    private void elapseTime(double elapsedTime) {
        estimatedTimeRemaining = estimatedTimeRemaining - elapsedTime;
        if (estimatedTimeRemaining < 0) {
            // Past the estimated end of the run, so show as nearly but not quite complete
            run.runProgressMutable().set(0.99d);
            run.approxSecondsRemainingMutable().set(1d);
        } else {
            run.runProgressMutable().set((estimatedTotalTime - estimatedTimeRemaining) / estimatedTotalTime);
            run.approxSecondsRemainingMutable().set(estimatedTimeRemaining);
        }
    }
    
    /**
     * Get {@link Target}s to handle specific message types.
     * @return non-null map from message type to {@link Target} which will handle
     * messages of that type
     */
    public HashMap<Integer, Target<Packet>> getTargets() {
        // Returns the live map rather than a copy, so callers see and share the handlers
        // registered in the constructor.
        return targets;
    }
}
