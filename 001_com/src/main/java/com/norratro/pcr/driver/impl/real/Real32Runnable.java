package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.CommsExceptionHandler;
import com.norratro.communications.ExitCondition;
import com.norratro.communications.ITISCommsException;
import com.norratro.communications.ITISCommsPingException;
import com.norratro.communications.ITISLostPacketsException;
import com.norratro.communications.ITISNetworkComms;
import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.communications.ITISRuntimeCommsException;
import com.norratro.communications.ITISRuntimeLostPacketsException;
import com.norratro.communications.Packet;
import com.norratro.communications.Payload;
import com.norratro.fso.opticalcalibration.SpectralCalibrationData;
import com.norratro.keithley.KeithleyComms;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.PerWellTarget;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.device.DeviceStatus;
import com.norratro.pcr.driver.real32.HgArLamp.HgArLamp;
import com.norratro.pcr.driver.real32.exposure.OpticalSettingsException;
import com.norratro.pcr.driver.real32.filterstepper.FilterStepper;
import com.norratro.pcr.driver.real32.keithley.KeithleyContinuousThread;
import com.norratro.pcr.driver.real32.keithley.KeithleyReadings;
import com.norratro.pcr.driver.real32.servoshutter.ServoShutter;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.AbortNotification;
import com.norratro.pcr.notification.impl.ConnectionNotification;
import com.norratro.pcr.notification.impl.ErrorNotification;
import com.norratro.pcr.notification.impl.NotificationDefault;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.impl.ProfileUtils;
import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.real32driver.Real32Instrument;
import com.norratro.real32driver.Real32InstrumentConnection;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Target;
import org.tornetro.util.Targets;
import org.tornetro.view.info.Severity;

/**
 * Runnable for executing a Real32-driven run.
 */
public class Real32Runnable implements Runnable {

	static final Logger logger = GeneralUtils.logger(Real32Runnable.class);
	
	/*
	 * Firmware locations
	 */
	/**
	 * Location of spectral calibration file
	 */
	public static final String SPECTRAL_CALIBRATION_LOCATION = "/lib/firmware/spectral_calibration.bsc";
	
	/**
	 * Location of FSO well ordering file
	 */
	public static final String FSO_WELL_ORDERING_LOCATION = "/lib/firmware/fso_well_ordering.fwo";
	
	/**
	 * Location of dye_calibrations file
	 */
	public static final String INSTRUMENT_DYE_CALIBRATIONS_FILE = "/lib/firmware/dye_calibrations.dcf";
	
	/**
	 * Timeout in milliseconds for retrieving files from instrument
	 */
	public static final long FILE_TIMEOUT_MILLIS = 25000;
	
	/**
	 * Retrieve and check a file, via the current comms.
	 * The file is read with {@link #FILE_TIMEOUT_MILLIS}; the given timeout is not used.
	 * @param fileName	Location of the file on the instrument
	 * @param errorName	Used as the message of the exception if the file is missing or empty
	 * @return The retrieved, non-empty file
	 * @throws IOException If the file could not be retrieved or is empty
	 */
	public File retrieveAndCheckFile(String fileName, long timeoutMillis, String errorName)
		throws IOException {
		// A null or zero-length file is treated the same as a failed read. errorName becomes the
		// exception message, which the caller puts into "Could not retrieve ... from instrument."
		File toReturn = comms().waitForFileRead(fileName, FILE_TIMEOUT_MILLIS);
		if (toReturn == null || toReturn.length() == 0) {
			String message = errorName;
			throw new IOException(message);
		}
		return toReturn;
	}
	
	public interface EndListener {
		public void runEnded();
	}
	
	public void addEndListener(EndListener listener) {
		endListeners.add(listener);
	}
	
	private static final long ABORT_TIMEOUT_MILLIS = 60000L;
	private static final long RUN_RESPONSE_TIMEOUT_MILLIS = 30000L;
	private static final DecimalFormat dataRateFormat = new DecimalFormat("##.##");
	private static final long COMMS_RESUME_DELAY_MILLIS = 2000L;
	
	/**
	 * If non-negative, this is the time at which an abort was sent (from System.currentTimeMillis)
	 */
	private AtomicLong abortTime = new AtomicLong(-1);

	/**
	 * Set running to false to stop soon (aborts the run)
	 */
	protected AtomicBoolean running = new AtomicBoolean(true);
	
	protected Real32InstrumentConnection connection;
	
	protected ITISNetworkComms currentComms;
	
	private final Object commsLock = new Object();

	public ITISNetworkComms comms() {
		// Every read and replacement of currentComms holds commsLock. The listener thread can swap
		// it in resumeComms() while other code writes through comms().
		synchronized(commsLock) {
			return currentComms;
		}
	}
	
	/**
	 * Initialise the comms
	 * @param comms	The comms to use
	 */
	public void initialiseComms(ITISNetworkComms comms) {
		synchronized(commsLock) {
			// Comms may be initialised only once per runnable; later changes must go through
			// resumeComms().
			if(currentComms != null)throw new RuntimeException("Attempted to initialise comms with a current comms already set...");
			currentComms = comms;
		}
	}
	
	/**
	 * Resumes the comms in case of a connection failure,
	 * using the last correctly received packet (in case the 
	 * packet references have been corrupted).
	 * Updates the comms accordingly.
	 * 
	 * @return The resumed comms
	 * @throws IOException 
	 */
	public ITISNetworkComms resumeComms() throws ITISNetworkConnectionException, IOException {
		synchronized(commsLock) {
			if(currentComms == null)throw new RuntimeException("Attempted to resume comms with no current comms set...");
			// close() must come before the resume, because its return value is the resume point.
			int nextPacketToProcess = currentComms.close();
			logger.finest("Real32Runnable.resumeComms() resuming with nextPacketToProcess " + nextPacketToProcess);
			// Resumes from the packet index returned by close(), so collection restarts after the
			// last packet correctly processed. Version checking is still requested here.
			currentComms = instrument.resumeComms(mismatchResponse, 
						nextPacketToProcess,
						true).comms(); //want to check for version matching (and fail if not), even though we want to continue run.
			return currentComms;
		}
	}

	protected final List<EndListener> endListeners = new LinkedList<EndListener>();
	/**
	 * Target for receiving temperature data from unit
	 */
	private Target<TemperaturePoint> temperatureTarget;
	protected Notifications notifications;
	
	private DecimalFormat timeoutFormat = new DecimalFormat("#.#");
	
	private PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions;
	protected Real32RunSettings settings;
	protected Real32Run run;
	private final Profile profile;
	protected List<Phase> phases;
	protected final Real32Instrument instrument;
	
	/**
	 * True iff the run should be marked as complete at the end.  This will be true iff the runnable successfully starts
	 */
	private boolean shouldBeMarkedComplete = false;
	
	protected final Real32Instrument.VersionMismatchResponse mismatchResponse;
	public Real32Runnable(Real32Run run,
			Profile profile,
			PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions,
			Real32RunSettings settings,
			Real32Instrument instrument) {
		// Uses no external temperature target, the run's notifications, and
		// IGNORE_PACKETS_AND_UPDATE on version mismatch.
		this(run, null, null, profile, acquisitions, settings, instrument, Real32Instrument.VersionMismatchResponse.IGNORE_PACKETS_AND_UPDATE);
	}
	
	public Real32Runnable(Real32Run run,
			Target<TemperaturePoint> temperatureTarget,
			Notifications notifications,
			Profile profile,
			PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions,
			Real32RunSettings settings,
			Real32Instrument instrument,
			Real32Instrument.VersionMismatchResponse mismatchResponse) {
		this.run = run;
		this.acquisitions = acquisitions;
		this.settings = settings;
		// Copies the profile's phases into a new list; later changes to the profile's list do not
		// affect this one.
		this.phases = new ArrayList<Phase>(profile.phases().get());
		this.instrument = instrument;
		this.profile = profile;
		this.temperatureTarget = temperatureTarget;
		// If null notifications are passed, the run's own notifications are used.
		this.notifications = notifications == null ? run.notifications().get() : notifications;
		this.mismatchResponse = mismatchResponse;
	}

	@Override
	public void run() {
		KeithleyContinuousThread keithleyThread = null;
		HgArLamp hgarLamp = null;
		FilterStepper filters = null;
		ServoShutter shutter = null;
		int meltDownsampleFactor = -1;
		try{
			// Reset at the start so that a stopped runnable can be run again.
			running.set(true);
			
			String id = instrument.id().get();
			if(!Real32Driver.isSerialTypeAcceptable(id)) {
				notifications.add(new ConnectionNotification(
						Severity.ERROR,
						"Incorrect instrument model/version", 
						"The selected instrument is not of the correct model/version."));
				run.revertToBeforeExecution(false);
				return;
			}
			
			/*
			 * Generate total expected time
			 */
			double totalTimeSeconds = 
					ProfileUtils.generateStageIndices(	phases,
														run.summary().get().initialTemperature().get(),
														run.expectedSingleAcquisitionTime().get(),
														run.settings().get()).expectedTotalCompletionTime();
			run.approxSecondsRemainingMutable().set(totalTimeSeconds);
			run.runProgressMutable().set(0d);
			
			/*
			 * If using on FPGA, set-up the lamps, shutters, etc. here, via their stub IO drivers
			 */
			if(PCR.godModeEnabled() && settings.hgar().get()){
				try {
					// The lamp is opened switched off; the finally block always switches it off
					// again and closes it.
					hgarLamp = new HgArLamp();
					hgarLamp.set(false); //stop it being lit until later
				} catch (IOException e) {
					notifications.add(new ErrorNotification(
							Severity.ERROR,
							"Could not connect to/switch on HgAr Lamp Relay controller",
							"Could not connect to/switch on HgAr Lamp Relay controller.\n"
							+ e.getMessage(),
							ErrorNotification.Type.GeneralError));
					run.revertToBeforeExecution(false);
					return;
				}
			}
			if(PCR.godModeEnabled() && settings.servoShutter().get()){
				try {
					shutter = new ServoShutter();
					shutter.light(false); //stop it being lit until later
				} catch (IOException e) {
					notifications.add(new ErrorNotification(
							Severity.ERROR,
							"Could not connect to/switch on Servo Shutter controller",
							"Could not connect to/switch on Servo Shutter controller.\n"
							+ e.getMessage(),
							ErrorNotification.Type.GeneralError));
					run.revertToBeforeExecution(false);
					return;
				}
			}
			if(PCR.godModeEnabled() && settings.filterStepper().get()){
				try {
					filters = new FilterStepper();
					notifications.add(new NotificationDefault(
							Severity.INFO, 
							"About to home stepper and move to first filter.", 
							"About to home stepper and move to first filter."));
					// Homes the stepper before the run. An IOException here reverts the run before
					// any instrument comms are opened.
					filters.firstFilter();
					notifications.add(new NotificationDefault(
							Severity.INFO, 
							"Homed stepper and moved to first filter.", 
							"Homed stepper and moved to first filter."));
				} catch (IOException e) {
					notifications.add(new ErrorNotification(
							Severity.ERROR,
							"Could not connect to/home Filter Stepper controller",
							"Could not connect to/home Filter Stepper controller.\n"
							+ e.getMessage(),
							ErrorNotification.Type.GeneralError));
					run.revertToBeforeExecution(false);
					return;
				}
			}
			
			if(PCR.godModeEnabled()) {
				// Stays -1 unless god mode is enabled.
				meltDownsampleFactor = settings.meltDownsampleFactor().get();
			}
			
			/*
			 * Before resetting the camera etc. we should do a comms test
			 */
			try {
				// Connects with a 10000 ms timeout. Both connection failure types revert the run
				// before anything is sent.
				connection = instrument.openComms(mismatchResponse, 10000L, -1, true);
				initialiseComms(connection.comms());
				run.id().set(connection.initialData().id());
			} catch (ITISNetworkConnectionException e) {
				notifications.add(new ConnectionNotification(Severity.ERROR, "Connection failed", e.error().toString()));
				run.revertToBeforeExecution(false);
				return;
			} catch (IOException e) {
				notifications.add(new ConnectionNotification(Severity.ERROR, "Instrument Connection Error", e.getMessage()));
				run.revertToBeforeExecution(false);
				return;
			}
			// The id reported by the connected instrument is checked again, in addition to the id
			// checked before connecting.
			if(!Real32Driver.isSerialTypeAcceptable(connection.initialData().id())) {
				notifications.add(new ConnectionNotification(
						Severity.ERROR,
						"Connection failed", 
						"The instrument is not of the correct model/version."));
				run.revertToBeforeExecution(false);
				return;
			}
			
			notifications.add(new NotificationDefault(
					Severity.INFO, 
					"Instrument " + instrument.id().get() + ", ver. " + comms().version(), 
					"Instrument serial is " + instrument.id().get() + ", firmware version is " + comms().version()));
			
			/*
			 * System seems to be working OK, now test how much throughput can be achieved.
			 * Data rate is tested against a minimum of 1.0, and shown in MBit/s (times 8).
			 */
			try {
				double dataRateFromComms = connection.measureConnectionDataRate(25000);
				// The data rate is compared against 1.0 and displayed times 8 as MBit/s. For
				// example, 1.5 gives "12" MBit/s, and anything under 1.0 (8 MBit/s) stops the run.
				if(dataRateFromComms < 1.0){
					notifications.add(new ConnectionNotification(
							Severity.ERROR, 
							"Instrument connection too slow", 
							"Instrument connection test gave a data rate of " 
							+ dataRateFormat.format(dataRateFromComms * 8.0)
							+ "MBit/s, but a network run requires a data rate of at least "
							+ dataRateFormat.format(8.0)
							+ "MBit/s, run will not proceed. Please check network connection and PC specification."));
					run.revertToBeforeExecution(false);
					return;
				} else {
					notifications.add(new NotificationDefault(
							Severity.INFO, 
							"Instrument connection data rate " 
							+ dataRateFormat.format(dataRateFromComms * 8.0)
							+ "MBit/s",
							"Network data rate is " + dataRateFormat.format(dataRateFromComms * 8.0)
							+ "MBit/s, within recommended range (minimum "
							+ dataRateFormat.format(8.0)
							+ "MBit/s)."));
				}
			} catch (IOException e) {
				notifications.add(new ConnectionNotification(Severity.ERROR, "Instrument connection test failed", e.getMessage()));
				run.revertToBeforeExecution(false);
				return;
			}

			/*
			 * Retrieve spectral calibration data
			 * If files are edited they must also be edited in instrument.
			 */
			File spectralCalibrationFile;
			File wellOrderingFile;
			File dyeCalibrationFile;
			try {
				spectralCalibrationFile = 
						retrieveAndCheckFile(SPECTRAL_CALIBRATION_LOCATION, 
								FILE_TIMEOUT_MILLIS, 
								"spectral calibration");
				wellOrderingFile = 
						retrieveAndCheckFile(FSO_WELL_ORDERING_LOCATION, 
								FILE_TIMEOUT_MILLIS, 
								"well ordering");
				dyeCalibrationFile = retrieveAndCheckFile(INSTRUMENT_DYE_CALIBRATIONS_FILE, 
								FILE_TIMEOUT_MILLIS, 
								"dye calibrations");
			} catch (IOException e) {
				notifications.add(new ConnectionNotification(
						Severity.ERROR, 
						"Instrument Data Error", 
						"Could not retrieve " + e.getMessage() + " from instrument."));
				run.revertToBeforeExecution(false);
				return;
			}
			
			/*
			 * Load spectral cal. here
			 */
			SpectralCalibrationData spectralCalibrationData;
			try {
				spectralCalibrationData = SpectralCalibrationData.loadFromFile(spectralCalibrationFile);
			} catch (IOException e) {
				notifications.add(new ErrorNotification(
						Severity.ERROR, 
						"Instrument Data Error", 
						"Invalid spectral calibration from instrument.",
						ErrorNotification.Type.GeneralError));
				run.revertToBeforeExecution(false);
				return;
			}
			logger.fine("Loaded spectral cal. for " + spectralCalibrationData.dataList().get().size() + " wells");
			
			/*
			 * Load well ordering file here
			 */
			FSOWellOrdering wellOrdering;
			try {
				wellOrdering = FSOWellOrdering.loadFromFile(wellOrderingFile);
			} catch (IOException e) {
				notifications.add(new ErrorNotification(
						Severity.ERROR, 
						"Instrument Data Error", 
						"Invalid well ordering file from instrument.",
						ErrorNotification.Type.GeneralError));
				run.revertToBeforeExecution(false);
				return;
			} catch (IllegalArgumentException e) {
				notifications.add(new ErrorNotification(
						Severity.ERROR, 
						"Instrument Data Error", 
						"Invalid well ordering from instrument.",
						ErrorNotification.Type.GeneralError));
				run.revertToBeforeExecution(false);
				return;
			}

			/*
			 * Load the dye calibrations...
			 */
			try {
				// Updates the run's dyes from the instrument's file before the run is prepared.
				List reportedDyes = Real32Driver.readAndUpdateDyeCalibrations(dyeCalibrationFile);
				run.updateFromDyes(reportedDyes);
			} catch (IOException e) {
				notifications.add(new ErrorNotification(
						Severity.ERROR, 
						"Instrument Data Error", 
						"Invalid dye calibrations file from instrument.",
						ErrorNotification.Type.GeneralError));
				run.revertToBeforeExecution(false);
				return;
			}
			
			/*
			 * Send abort payload in case instrument was previously left running, then confirm it is done before trying to start...
			 */
			comms().write(Real32Payloads.abort());
			
			/*
			 * Send run prepare payload
			 */
			int randomId = new Random().nextInt();
			RunPreparePayload runPrepare = new RunPreparePayload(randomId);
			comms().write(runPrepare);
			
			/*
			 * Wait for response to this payload
			 */
			RunResponseExitCondition runResponseExit = new RunResponseExitCondition(randomId);
			HashMap<Integer, Target<Packet>> nullMap = new HashMap<>();
			boolean successfullyPrepared = false;
			try {
				successfullyPrepared = comms().collectPacketsUntilExitOrTimeout(
						runResponseExit, nullMap, RUN_RESPONSE_TIMEOUT_MILLIS) == ExitCondition.ExitType.COMPLETE;
			} catch (ITISCommsException e) {
				notifications.add(new ConnectionNotification(Severity.ERROR, "Network Error", e.getMessage()));
				logger.warning("Network Error:");
				e.printStackTrace();
				run.revertToBeforeExecution(false);
				return;
			}
			// A timeout or any non-COMPLETE exit counts as no response.
			if(!successfullyPrepared) {
				notifications.add(new ConnectionNotification(
						Severity.ERROR,
						"Run Prepare Error - No Response",
						"No response to prepare run command."));
				run.revertToBeforeExecution(false);
				return;
			}
			//got response without timing out
			int errorCode = runResponseExit.getResponse();
			// Only a negative response code is an error; zero or positive means the prepare
			// succeeded.
			if(errorCode < 0) {
				notifications.add(new ErrorNotification(
						Severity.ERROR, 
						"Run Prepare Error - " + RunPreparePayload.errorDescription(errorCode), 
						"Could not prepare for run: " + RunPreparePayload.errorDescription(errorCode),
						ErrorNotification.Type.GeneralError));
				run.revertToBeforeExecution(false);
				return;
			}
			//got positive response, can continue to prepare
			
			/*
			 * We will definitely be using the instrument from now on, so it can be marked complete if a failure occurs
			 */
			shouldBeMarkedComplete = true;
			
			/*
			 * Get temperature from Keithley
			 */
			if(PCR.godModeEnabled() && settings.keithley().get()){
				KeithleyReadings keithleyReadings = new KeithleyReadings();
				// The readings object is registered with the run before the thread starts, so
				// every reading the thread records is stored with the run.
				run.putAdditionalData("CALIBRATION_TEMPERATURES_ADDITIONAL_DATA_KEY", 
						KeithleyReadings.class, keithleyReadings);
				try {
					KeithleyComms keithley;
					String keithleyAddress = settings.keithleyAddress().get();
					// The address takes three forms. "S:COM3" opens serial port "COM3". An address
					// with no dot is used directly as a device name. An address with a dot is
					// treated as a network host on port 1394, with a 50000 timeout instead of
					// 5000.
					if(keithleyAddress.startsWith("S:")){ //Read on a serial connection
						keithley = 
								new KeithleyComms(
										keithleyAddress.replaceAll(
												Pattern.quote("S:"), 
												"").trim(), 
												5000);
					} else if (keithleyAddress.indexOf(".") < 0) {
						keithley = new KeithleyComms(keithleyAddress.trim(), 5000); //take name from directly entered
					} else {
						keithley = new KeithleyComms(new InetSocketAddress(keithleyAddress, 1394), 50000);
					}
					Double maxResistance = settings.keithleyMaxResistance().get();
					keithleyThread = new KeithleyContinuousThread(
							keithley, 
							keithleyReadings,
							notifications,
							maxResistance);
					keithleyThread.start();
				} catch (IOException e) {
					notifications.add(new ErrorNotification(
							Severity.ERROR, 
							"Could not connect to Keithley for temperature readings.", 
							"Could not connect to Keithley for temperature readings.\n"
							+ e.getMessage(),
							ErrorNotification.Type.GeneralError));
					run.revertToBeforeExecution(false);
					return;
				}
			}
			
			/*
			 * Decide how many vblank rows should be used
			 */
			int vblankRows = settings.vblank().get();
			// Clamps vblank rows to the range 25 to 2047. For example, 10 becomes 25 and 5000
			// becomes 2047.
			if (vblankRows < 25) {
				vblankRows = 25;
			} 
			if (vblankRows > 2047) {
				vblankRows = 2047;
			}
			//Final version of number of vblank rows, for sending to runnable below
			final int vblankRowsFinal = vblankRows;
			
			/*
			 * The vblank runnable is only created in god mode.
			 */
			Runnable vblankRunnable = PCR.godModeEnabled() ? new Runnable() {
				public void run() {
					Payload vblankPayload = Real32Payloads.opticsI2C(6, vblankRowsFinal);
					comms().write(vblankPayload);
					notifications.add(	new NotificationDefault(
											Severity.INFO, 
											"Sent vblank payload - " + vblankRowsFinal + " rows",
											"Sent vblank payload - " + vblankRowsFinal + " rows"));
				}
			} : null;
			
			/*
			 * Now listen for data from the Real32
			 */
			startListening(spectralCalibrationData, 
						wellOrdering, 
						run, 
						keithleyThread,
						hgarLamp,
						filters, 
						settings.reallyUseDark(),
						shutter,
						vblankRunnable,
						meltDownsampleFactor);
			/*
			 * Reset all camera controls and registers on the newly opened connection 
			 */
			List<Payload> resetPayloads = Real32Run.resetCameraPayloads();
			// Camera reset payloads are written before the run is sent, so the optics settings in
			// sendRun apply to a freshly reset camera.
			for(Payload resetPayload : resetPayloads) {
				comms().write(resetPayload);
			}
			logger.finest("Complete camera reset done");
			
			/*
			 * Set up LED driver initial state (in god mode)
			 */
			if(PCR.godModeEnabled() && settings.noExcitation().get()) {
				comms().write(new LEDOverridePayload(0, 0, 0));
			}
			
			/*
			 * Get FPGA DNA here - for future reference...
			 */
			comms().write(Real32Payloads.fpgaDNA());
			/*
			 * Send the run
			 */
			try {
				sendRun(settings.disablePreheatBlock().get());
			} catch (OpticalSettingsException e) {
				notifications.add(new ErrorNotification(
						Severity.ERROR, 
						"Optical calibration error", 
						"Could not perform pre-run optical calibration.",
						ErrorNotification.Type.OpticalError));
				running.set(false);
				run.revertToBeforeExecution(false);
				return;
			}
			
			/*
			 * If diagnostics mode enabled,
			 * enable streaming
			 */
			if(PCR.godModeEnabled() && settings.diagnostics().get()) {
				// Diagnostics streaming is switched on after the run is sent and switched off in
				// the finally block with the matching packet.
				comms().write(Packet.empty(196608));
			}
			
			/*
			 * Set instrument state so that the GUI knows it is in a busy state
			 */
			this.instrument.updateStatus(DeviceStatus.BUSY);
			
			/*
			 * While this Runnable is running, keep it alive: loop round checking whether it should be still running
			 */
			waitWhileRunning();
			
		} catch(InterruptedException e) {
			// An interruption while waiting ends the run. The finally block still releases
			// hardware and closes comms.
			e.printStackTrace();
			return;
		} finally {
			// The Keithley thread is stopped and the run marked complete before the lamp, shutter
			// and filter hardware is released. Each release reports its own failure without
			// stopping the others.
			if(keithleyThread != null){
				keithleyThread.stopSoon();
			}
			if(shouldBeMarkedComplete) {
				run.markComplete();
			}
			
			if(hgarLamp != null){
				// Every device cleanup runs even if an earlier one failed, because each catches
				// its own IOException.
				try { //always turn lamp off, just in case...
					hgarLamp.set(false);
					hgarLamp.close();
				} catch (IOException e) {
					notifications.add(new ErrorNotification(
							Severity.ERROR,
							"Could not switch off HgAr Lamp after run",
							"Could not switch off HgAr Lamp after run:\n"
							+ e.getMessage(),
							ErrorNotification.Type.GeneralError));
				}
			}
			if(shutter != null){
				try{
					shutter.light(false);
					shutter.close();
				} catch (IOException e) {
					notifications.add(new ErrorNotification(
							Severity.ERROR,
							"Could not close Servo Shutter after run",
							"Could not close Servo Shutter after run:\n"
							+ e.getMessage(),
							ErrorNotification.Type.GeneralError));
				}
			}
			if(filters != null){
				//don't bother go back to first filter wheel if errors
				try {
					filters.disable();
					filters.close();
				} catch (IOException e) {
					notifications.add(new ErrorNotification(
							Severity.ERROR,
							"Could not release and close Filter Stepper after run",
							"Could not release and close Filter Stepper after run:\n"
							+ e.getMessage(),
							ErrorNotification.Type.GeneralError));
				}
			}
			
			/*
			 * If diagnostics mode enabled,
			 * disable streaming.
			 */
			if(comms() != null){
				if(PCR.godModeEnabled() && settings.diagnostics().get()) {
					comms().write(Packet.empty(196610));
				}
				comms().close();
			}
			
			// End listeners are called after comms are closed, and before the status is reset to
			// UNKNOWN.
			callEndListeners();
			instrument.updateStatus(DeviceStatus.UNKNOWN);
		}
		
	}

	/**
	 * Call all the end listeners
	 */
	protected void callEndListeners() {
		for(EndListener listener : endListeners) {
			listener.runEnded();
		}
		// Clearing the list means each listener is called at most once.
		endListeners.clear();
	}

	private void waitWhileRunning()
			throws InterruptedException {
		while(running.get()) {
			
			//Check if abort is needed
			if(abortTime.get() > -1) {
				//do an abort and show an AbortNotification
				notifications.add(new AbortNotification(Severity.INFO, "Aborting", "Abort sent to instrument"));
				comms().write(Real32Payloads.abort());
				//then wait for a while; every 100ms check whether PCR has stopped running (return to standard method then)
				//if the timeout runs out, mark as already aborted and reset to not running.
				while(running.get()){
					Thread.sleep(100);
					// The timeout counts from the first abort() call, not from when the abort
					// payload was written. With 60000 ms the message reads "60" seconds, because
					// the "#.#" format drops the trailing ".0".
					if(System.currentTimeMillis() - abortTime.get() > ABORT_TIMEOUT_MILLIS) {
						notifications.add(new ConnectionNotification(
								Severity.ERROR, 
								"Abort timed out", 
								"Abort was sent to instrument, but did not succeed within \n"
										+ timeoutFormat.format(ABORT_TIMEOUT_MILLIS / 1000.0)
										+ " seconds.\nPlease check instrument and network connection."));
						running.set(false); //give up on abort
					}
				}
			}
			// Polls every 100 ms; run() does not return until running becomes false.
			Thread.sleep(100);
		}
	}

	private void startListening(
			SpectralCalibrationData spectralCalibrationData,
			FSOWellOrdering wellOrdering,
			final Real32Run run, 
			final KeithleyContinuousThread keithleyThread,
			final HgArLamp hgarLamp,
			final FilterStepper filters,
			final boolean useDark,
			final ServoShutter shutter, 
			final Runnable setVBlank,
			final int meltDownsampleFactor) {
		/*
		 * Use default temperatures as a back-up, or if configured
		 */
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// With no temperature target supplied, temperatures go into the run's own
				// temperature collection.
				Target<TemperaturePoint> temperatureTarget = 
					Real32Runnable.this.temperatureTarget == null ? 
							Targets.toCollection(run.temperatures().get().contents().get()) 
							: Real32Runnable.this.temperatureTarget;
				
				/*
				 * Use the notifications object stored in Real32Runnable, or, if absent, use the run's notifications
				 */
				Notifications notifications = 
					Real32Runnable.this.notifications == null ? run.notifications().get() : Real32Runnable.this.notifications;
				
				Real32Targets targets = 
						new Real32Targets(	acquisitions,
											temperatureTarget, 
											notifications,
											spectralCalibrationData,
											wellOrdering,
											phases, 
											run, 
											keithleyThread, 
											hgarLamp, 
											filters, 
											useDark,
											shutter,
											setVBlank,
											meltDownsampleFactor);
				final Real32ExitCondition condition = new Real32ExitCondition();
				CommsExceptionHandler exceptionHandler = new CommsExceptionHandler() {

					@Override
					public void handleException(Exception e) throws ITISRuntimeCommsException {
						// Ping failures only produce a warning and return, so collection
						// continues. Lost packets and all other errors are rethrown as runtime
						// exceptions, which end collectPacketsUntilExit.
						if (e instanceof ITISCommsPingException) {
							logger.warning(e.getMessage());
							/* 
							 * We inform the user that network was interrupted as a warning notification
							 */
							notifications.add(new ConnectionNotification(
									Severity.WARNING, 
									"Network interruption", 
									"Network connection to instrument was interrupted - "
									+ "run will continue if instrument is reconnected."));
							return;	
						} else if (e instanceof ITISLostPacketsException) {
							throw new ITISRuntimeLostPacketsException(e.getMessage(), e);
						} else {
							throw new ITISRuntimeCommsException(e);
						}
					}
				};
				collectUntilExit(condition, exceptionHandler, targets, false);
			}
			
		}).start();
	}
	
	
	public void collectUntilExit(final ExitCondition condition, final CommsExceptionHandler exceptionHandler, final Real32Targets targets, boolean resume) {
		
		System.out.println("collectUntilExit, time " + System.currentTimeMillis() + ", resume? " + resume);
		
		if (resume) {
			//If resuming, assume an interruption in connection
			try {
				// If the run has already been stopped, no reconnect is attempted.
				if (running.get()) {
					resumeComms();
					notifications.add(new ConnectionNotification(
						Severity.INFO, 
						"Resumed connection to instrument", 
						"Network connection was interrupted, but was resumed.\n" +
								"Please do not disconnect network cables or equipment during a run."));
				}
			} catch (ITISNetworkConnectionException e) {
				notifications.add(new ConnectionNotification(Severity.FINEST, "Failed to resume comms, will try again in 2.0 seconds.", e.getMessage()));
				logger.finest("Failed to resume comms, will try again in 2.0 seconds.");
				System.out.println("Failed to resume comms, will try again in 2.0 seconds.");
				e.printStackTrace();
				GeneralUtils.sleep(COMMS_RESUME_DELAY_MILLIS);
				//Try again   
				logger.finest("Trying to resume again.");
				// Each failed resume retries by calling this method again after
				// COMMS_RESUME_DELAY_MILLIS, so each retry adds a stack frame. When the nested
				// call returns, this call still reaches the collect step below. That step only
				// collects while running is true, and the nested call's finally has already
				// cleared it.
				collectUntilExit(condition, exceptionHandler, targets, true);
			} catch (IOException e) {
				notifications.add(new ConnectionNotification(Severity.FINEST, "Failed to resume comms, will try again in 2.0 seconds.", e.getMessage()));
				logger.finest("Failed to resume comms, will try again in 2.0 seconds.");
				System.out.println("Failed to resume comms, will try again in 2.0 seconds.");
				e.printStackTrace();
				GeneralUtils.sleep(COMMS_RESUME_DELAY_MILLIS);
				//Try again
				logger.finest("Trying to resume again.");
				// Same retry as the connection-failure case, for I/O failures during resume.
				collectUntilExit(condition, exceptionHandler, targets, true);
			}
		}
		try {
			/*
			 * This will return an exit type telling us if we should abort (if we are aiming to stop at the end of some phase)
			 */
			if(running.get()) {
				// SHOULD_BE_ABORTED makes the instrument abort; any other exit type just ends
				// collection.
				if(comms().collectPacketsUntilExit(condition, targets.getTargets(), exceptionHandler)
						== ExitCondition.ExitType.SHOULD_BE_ABORTED) {
					logger.severe("Aborting in response to SHOULD_BE_ABORTED exit type");
					comms().write(Real32Payloads.abort());
				}
			}
		} catch (ITISLostPacketsException e) {
			/* We can't recover from this, but it isn't the same as a connection error
			 * Abort the run, give a notification to the user, and log the full error.
			 */
			logger.warning("Got ITISLostPacketsException in startListening, will abort run: " + e.getMessage());
			notifications.add(new ConnectionNotification(Severity.ERROR, 
					"Unexpected Network Error", 
					"Network data from instrument was lost and cannot be recovered, run will be cancelled.\n " +
							"Software will attempt to abort the run - please wait for insturment lid to open, then restart the instrument.\n" + 
							e.getMessage()));
			System.out.println("Got ITISLostPacketsException in startListening, will abort run: " + e.getMessage());
			e.printStackTrace();
			// Lost packets cannot be recovered, so an abort is written on the current comms and
			// the runnable stops instead of resuming.
			comms().write(Real32Payloads.abort());
			running.set(false);
			return;
		} catch (ITISCommsException e) {
			/*
			 * We should attempt to reestablish a connection in response to this
			 */
			notifications.add(new ConnectionNotification(Severity.ERROR, "Network Error, will attempt to reconnect.", e.getMessage()));
			logger.finest("Got ITISCommsException in collectPacketsUntilExit: " + e.getMessage());
			System.out.println("Got ITISCommsException in collectPacketsUntilExit " + e.getMessage());
			e.printStackTrace();
			logger.finest("Will resume collecting with new connection in 2.0 seconds");
			//wait before resuming
			GeneralUtils.sleep(COMMS_RESUME_DELAY_MILLIS);
			logger.finest("About to resume collecting");
			// Comms errors other than lost packets are treated as recoverable: wait, then collect
			// again with resume set, which reopens the comms first.
			collectUntilExit(condition, exceptionHandler, targets, true);
			return;
		} catch (Exception e) {
			/*
			 * Catch all other unexpected exceptions, and abort the run
			 */
			notifications.add(new ConnectionNotification(Severity.ERROR, 
					"Unexpected Network Error", 
					"Network data from instrument could not be used, run will be cancelled.\n " +
							"Software will attempt to abort the run - please wait for insturment lid to open, then restart the instrument.\n" + 
							e.getMessage()));
			System.out.println("Got non-ITISCommsException in collectPacketsUntilExit, aborting. Exception: " + e.getMessage());
			e.printStackTrace();
			comms().write(Real32Payloads.abort());
			running.set(false);
			return;
		} finally {
			// This runs on every exit path, including after a recursive resume returns. When
			// collection ends, waitWhileRunning therefore stops and the cleanup in run() follows.
			running.set(false);
		}
	}

	private void sendRun(boolean disablePreheat) 
		throws OpticalSettingsException {
		// Throws OpticalSettingsException before anything is written if the payloads cannot be
		// built.
		Real32OpticsAndStagePayloads payloads = Real32Driver.opticsAndStagePayloads(profile, settings, run.summary().get());
		List<Payload> opticsPayloads = payloads.getOpticsPayloads();
		List<StagePayload> stagePayloads = payloads.getStagePayloads();
		/*
		 * Send optics payloads first
		 */
		for(Payload opticsPayload : opticsPayloads) {
			comms().write(opticsPayload);
		}
		/*
		 * If using rows integration, send appropriate payload
		 */
		boolean godModeEnabled = PCR.godModeEnabled();
		boolean useIntegration = settings.integrateByRows().get() && godModeEnabled;
		if (useIntegration) {
			// The rows integration value is sent negated. For example, 100 rows is sent as -100.
			int usedExcitationTime = -settings.rowsIntegration().get();
			logger.finest("Sending used excitation time of " + usedExcitationTime);
			comms().write(Real32Payloads.opticsUsedExcitationTime(usedExcitationTime));
		}
		
		/*
		 * If using pos/neg integrations, send pos/neg integrations selector
		 */
		boolean useSeparatedPosNegIntegrations = settings.separatePosNegAcquisitions().get() && godModeEnabled;
		if (useSeparatedPosNegIntegrations) {
			comms().write(Real32Payloads.separatePosNegAcquisitions());
		} else {
			comms().write(Real32Payloads.normalAcquisitions());
		}
		
		/*
		 * Set dark modulo/continuous dark modulo
		 */
		comms().write(Real32Payloads.opticsDarkModulo(settings.darkModulo().get()));
		comms().write(Real32Payloads.opticsContinuousDarkModulo(settings.continuousDarkModulo().get()));
		
		/*
		 * Second, send the stage payloads
		 */
		for(StagePayload stagePayload : stagePayloads) {
			comms().write(stagePayload);
		}
		// The preheat disable is sent after the stage payloads and before the end-of-profile flag.
		if (disablePreheat) {
			comms().write(Real32Payloads.disableHotStartPreheatBlock());
		}
		/*
		 * Third, send end-of-profile flag
		 */
		comms().write(Real32Payloads.endOfProfile());
	}
	
	public void abort() {
		long callTime = System.currentTimeMillis();
		// compareAndSet keeps only the first abort time. Later calls during an abort leave it
		// alone, so repeated abort requests never push back the abort timeout.
		abortTime.compareAndSet(-1, callTime); //if abort time is not already set, set it.  
		//Otherwise does nothing (which is great, because that means an abort is already in progress...)
	}
	


}
