package com.norratro.real32driver;

import com.norratro.communications.FileWriteRequest;
import com.norratro.communications.ITISNetworkComms;
import com.norratro.communications.ITISNetworkConnectionError;
import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.communications.SetUTCRequest;
import com.norratro.fso.FSODyeCalibration;
import com.norratro.pcr.Messages;
import com.norratro.pcr.PCR;
import com.norratro.pcr.device.DeviceStatus;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.Instrument;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.view.Real32InstrumentDyesViewFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.ComponentDialog;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.JView;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

/**
 * A {@link Real32Instrument} is an {@link Instrument} which runs the {@link ITISNetworkComms} protocol
 * over a LAN, working on port 5656. It supports a {@link Real32Driver}.
 */
public class Real32Instrument extends BeanDefault implements Named, Illustrated, Instrument {

	/** Minimum acceptable data rate */
	public static final double MINIMUM_DATA_RATE = 1.0d;

	public static enum VersionMismatchResponse {
		/** If the instrument is out of date, update the instrument's firmware */
		IGNORE_PACKETS_AND_UPDATE, 
		/** If the instrument is out of date, close the connection and throw an exception */
		DISCONNECT,
		/** If the instrument is out of date, continue and have the comms tolerate old packets */
		TOLERATE_OLD_PACKETS,
		/** If the instrument is out of date, continue anyway */
		IGNORE_PACKETS_AND_CONTINUE,
	}

	/** Instrument name */
	private final Prop<String> name = editable("name", "Default Name");

	/** IP address or host name */
	private final Prop<String> host = editable("host", "");

	/**
	 * The USB instrument has an empty id and is named from a message resource; openComms compares
	 * ids exactly, so it would only match an instrument reporting an empty id.
	 */
	public static final Real32Instrument makeUsb() {
		Real32Instrument result = new Real32Instrument("", true);
		result.name().set(Messages.getString("PCR.start_run_from_usb")); //$NON-NLS-1$
		return result;
	}

	/**
	 * The data read in directly from a USB stick if set to non-empty
	 */
	private final Prop<String> usbFile;

	/** Instrument id - must match instrument at {@link #host()} */
	private final Prop<String> id;

	/** Instrument status, editable */
	private final Prop<DeviceStatus> statusMutable;

	/** Instrument status, read-only view */
	private final Prop<DeviceStatus> status;

	/**
	 * Prop that identifies whether this instrument represents a USB stick.
	 * Hidden in UI.
	 */
	private final Prop<Boolean> isUSB;

	/** Icon to use for instrument */
	private final Prop<ImmutableIcon> illustration;

	/** Construct instrument with given id */
	public Real32Instrument(String toId, boolean isUSB) {
		super();
		this.id = create("id", toId); //$NON-NLS-1$
		this.isUSB = create("isUSB", isUSB); //$NON-NLS-1$
		this.usbFile = editable("usbFile", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// statusMutable is private and status is an unmodifiable view, so updateStatus is the only
		// way this class changes the status.
		statusMutable = PropImmutable.editable(DeviceStatus.class, "statusMutable", DeviceStatus.UNKNOWN); //$NON-NLS-1$
		// The view is registered with the bean while statusMutable is not, so only the read-only
		// status is exposed as a bean property.
		status = this.addProp(ViewProp.unmodifiableProp("status", statusMutable)); //$NON-NLS-1$
		illustration = create("illustration", Real32Plugin.iconRaw); //$NON-NLS-1$

		// Don't show these fields in UI
		illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY"); //$NON-NLS-1$
		status.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY"); //$NON-NLS-1$
		this.isUSB.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY"); //$NON-NLS-1$
		usbFile.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY"); //$NON-NLS-1$
	}

	@Using("id")
	public Real32Instrument(String toId) {
		this(toId, false);
	}

	/** {@inheritDoc} */
	@Override
	public Prop<String> id() {
		return id;
	}

	/** {@inheritDoc} */
	@Override
	public Prop<Boolean> isUSB() {
		return this.isUSB;
	}

	/** {@inheritDoc} */
	@Override
	public Prop<String> name() {
		return name;
	}

	/** IP address or host */
	public Prop<String> host() {
		return host;
	}

	/** Instrument status */
	public Prop<DeviceStatus> status() {
		return status;
	}

	/** {@inheritDoc} */
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	/**
	 * Update the instrument's {@link #host()} via the {@link Real32Driver}, looking
	 * for the instrument with the expected {@link #id()}.
	 */
	public void findYourSelf() {
		Real32Driver.updateHostForInstrument(this);
	}

	/**
	 * The dialogs block until closed, so this returns only after the user closes the edit dialog
	 * and any write finishes; it throws IOException if reading or writing fails.
	 */
	public List<FSODyeCalibration> editDyeCalibrationList(long timeoutMS) throws ITISNetworkConnectionException, IOException {
		// For editing by the user in the UI
		final ReferenceDefault<Real32InstrumentDyes> dyesRef = ReferenceDefault.create(Props.<Real32InstrumentDyes>editable(Real32InstrumentDyes.class, "instrumentDyes", null));

		// Did the user edit the dyes at all?
		final AtomicBoolean dyesEdited = new AtomicBoolean(false);

		// DISCONNECT makes an outdated or too recent instrument fail the connection here rather
		// than triggering a firmware update.
		ITISNetworkComms readingComms = openCommsWithDialog(VersionMismatchResponse.DISCONNECT, timeoutMS).comms();
		try {
			final ITISNetworkComms read = readingComms;
			// This put up a "waiting dialog"
			DialogAndWorkerUtil.busyDialogWhileRunning(null, "Please wait...", "Retrieving and managing dye calibrations. ", new SwingWorker<Real32InstrumentDyes, Object>() {

				@Override
				protected Real32InstrumentDyes doInBackground() {
					File data = read.waitForFileRead("/lib/firmware/dye_calibrations.dcf", timeoutMS);
					// The reading connection is closed as soon as the file is fetched; the finally
					// block closes it again, so close must tolerate a second call.
					read.close();

					// Error or no dyes
					if (data == null || data.length() == 0) return null;

					try {
						return PCR.getIOSystem().read(data, Real32InstrumentDyes.class);
					} catch (IOException e) {
						e.printStackTrace();
						return null;
					}
				}

				@Override
				protected void done() {
					// Get results from doInBackground
					Real32InstrumentDyes dyes = null;
					try {
						dyes = get();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					} catch (ExecutionException e1) {
						e1.printStackTrace();
					}

					// Handle error
					if (dyes == null) {
						JOptionPane.showMessageDialog(null,
								"Cannot read dye calibrations from instrument.\n Please check it is powered on and connected to the network.",
								"Instrument communications failed", JOptionPane.ERROR_MESSAGE);

						return;
					}

					// The listener is attached before duplicates are cleared, so clearing
					// duplicates alone marks the dyes as edited and causes a write back to the
					// instrument.
					dyes.features().addListener(new ChangeListener() {

						@Override
						public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
							dyesEdited.set(true);
						}
					});

					// Clear out any duplicate dyes
					dyes.updateAndClearDuplicates();

					// Set into Ref
					dyesRef.value().set(dyes);

					// Show the editable dye calibrations as a dialog
					JView view = Real32InstrumentDyesViewFactory.makeView(dyesRef);
					ComponentDialog d = ComponentDialog.createCloseableDialog(null, "Manage Dye Calibration Files",
							view.getComponent(), "Close");
					d.setVisible(true);

					// Clean up
					d.dispose();
					view.dispose();

				}

			});
		} finally {
			readingComms.close();
		}
		// This reads the reference only after the busy dialog has returned, so the worker's done()
		// has already run; a null here means reading or parsing the dye file failed.
		Real32InstrumentDyes dyes = dyesRef.value().get();

		// Stop if editing cancelled
		if (dyes == null) throw new IOException("Dye editing failed");

		// Nothing to do if dyes untouched
		if (!dyesEdited.get()) {
			JOptionPane.showMessageDialog(null, "Dyes were not changed - will not send to instrument.",
					"No dye editing", JOptionPane.INFORMATION_MESSAGE);

			// Unchanged dyes are still reported to the driver, so the instrument's supported dyes
			// are known even when nothing is written.
			ArrayList<FSODyeCalibration> toUse = new ArrayList<>(dyes.dyeCalibrations().get());
			// Let the driver know which dyes the instrument supports
			notifyDriverOfCalList(toUse);
			return toUse;
		}

		// Write out the new dyes via a temporary file
		File f = File.createTempFile("editDyeFile", ".dcf");
		f.deleteOnExit();

		FileOutputStream fos = new FileOutputStream(f);
		PCR.getIOSystem().write(dyes, fos);

		// Write the updated dyes onto the instrument
		ITISNetworkComms writingComms = openCommsWithDialog(VersionMismatchResponse.DISCONNECT, timeoutMS).comms();
		try {
			final File tempFile = f;
			final ITISNetworkComms write = writingComms;
			final AtomicBoolean writeSucceeded = new AtomicBoolean(false);

			// This put up a "waiting dialog"
			DialogAndWorkerUtil.busyDialogWhileRunning(null, "Please wait...", "Storing dye calibrations on instrument",
					new SwingWorker<FileWriteRequest, Object>() {

						@Override
						protected FileWriteRequest doInBackground() {

							try {
								return write.waitForFileWrite(tempFile, "/lib/firmware/dye_calibrations.dcf",
										timeoutMS);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}

							return null;
						}

						@Override
						protected void done() {
							// Get results from doInBackground
							FileWriteRequest req = null;
							try {
								req = get();
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}

							// Any state other than SUCCEEDED, including a timeout, is treated as
							// failure.
							if (req == null || req.state() != FileWriteRequest.RequestState.SUCCEEDED) {
								System.out.println("Request state " + (req == null ? null : req.state()));

								JOptionPane
										.showMessageDialog(
												null,
												"Could not store new dyes on instrument - please check\nit is still connected to the network and powered on.",
												"Instrument communications failed", JOptionPane.ERROR_MESSAGE);

							} else {
								writeSucceeded.set(true);
							}

						}
					});

			// writeSucceeded is only set in done() when the request reached SUCCEEDED; a null
			// request or any other state makes the whole edit fail.
			if (!writeSucceeded.get()) throw new IOException("Dye editing failed");

			// Let the driver know which dyes the instrument supports
			ArrayList<FSODyeCalibration> toUse = new ArrayList<>(dyes.dyeCalibrations().get());
			notifyDriverOfCalList(toUse);
			return toUse;

		} finally {
			writingComms.close();
		}

	}

	public List<FSODyeCalibration> retrieveDyeCalibrationList(long timeoutMS) throws ITISNetworkConnectionException, IOException {
		// Find the current IP for the instrument
		findYourSelf();

		ITISNetworkComms comms = openComms(VersionMismatchResponse.DISCONNECT, timeoutMS).comms();

		// finalStatus starts from the current status, so a successful open followed by no
		// exception other than IOException leaves it unchanged; openComms has already set it to
		// AVAILABLE.
		DeviceStatus finalStatus = status().get();
		try {
			File f = comms.waitForFileRead("/lib/firmware/dye_calibrations.dcf", timeoutMS);

			// Check the file is there
			if (f == null || f.length() == 0) { throw new IOException(
					"Could not retrieve dye calibrations from instrument."); }

			Object objIn = PCR.getIOSystem().read(f);
			if (!(objIn instanceof Real32InstrumentDyes)) { throw new IOException(
					"Retrieved invalid dye calibrations from instrument."); }

			Real32InstrumentDyes dyes = (Real32InstrumentDyes) objIn;

			// Let the driver know which dyes the instrument supports
			ArrayList<FSODyeCalibration> toUse = new ArrayList<>(dyes.dyeCalibrations().get());
			notifyDriverOfCalList(toUse);

			// If we reach this point then we're safe to report the instrument's status as available
			finalStatus = DeviceStatus.AVAILABLE;

			return toUse;
		} catch (IOException e) {
			// Only IOException marks the instrument ERRORED here; other exceptions still close
			// comms and republish the earlier status.
			finalStatus = DeviceStatus.ERRORED;
			throw e;
		} finally {
			comms.close();
			updateStatus(finalStatus);
		}

	}

	public void retrieveLogsToZip(File archiveFile, long timeoutMS) throws ITISNetworkConnectionException, IOException {

		// Find the current IP for the instrument
		findYourSelf();

		Real32InstrumentConnection comms = openComms(VersionMismatchResponse.DISCONNECT, timeoutMS);
		try {
			List<String> logs = new ArrayList<String>();
			logs.add("ageing_msg");
			logs.add("failure_msg");
			logs.add("high_run_complete");
			logs.add("high_string_msg");
			logs.add("laser_alignment");
			logs.add("low_run_complete");
			logs.add("low_string_msg");
			logs.add("medium_run_complete");
			logs.add("misc");
			logs.add("run_start");
			logs.add("tick_timing");

			List<String> systemLogs = new ArrayList<String>();
			systemLogs.add("file_write_count");
			systemLogs.add("main");
			systemLogs.add("serial");

			List<String> files = new ArrayList<String>();
			// Channel files are fetched for channels 0 to 5, giving 12 files, for example ch0.lut,
			// ch0.prm up to ch5.prm, before the fixed list below.
			for (int i = 0; i < 6; i++) {
				files.add("ch" + i + ".lut");
				files.add("ch" + i + ".prm");
			}
			files.add("dye_calibrations.dcf");
			files.add("fso_well_ordering.fwo");
			files.add("instrument_parameters.ipf");
			files.add("laser.brm");
			files.add("mac.sh");
			files.add("netup.sh");
			files.add("regionmask.brm");
			files.add("spectral.isc");
			files.add("spectral_calibration.bsc");
			files.add("version.bin");

			// The stream is opened on the caller's archive file and is handed to
			// retrieveDiagnosticstoZip, which receives the connection and all three name lists.
			FileOutputStream fos = new FileOutputStream(archiveFile);

			comms.retrieveDiagnosticstoZip(fos, logs, systemLogs, files, timeoutMS);
		} finally {
			comms.close();
		}
	}

	/**
	 * Calibrations for the same dye collapse into one entry, so the driver sees each dye once
	 * regardless of how many calibrations cover it.
	 */
	private void notifyDriverOfCalList(ArrayList<FSODyeCalibration> toUse) {
		// Collect the dyes covered by the calibrations
		Set usedDyes = new HashSet<>();
		for (FSODyeCalibration cal : toUse) {
			usedDyes.add(cal.dye().get());
		}

		// Let the driver know which dyes the instrument supports
		Driver d = PCR.driverByType(Real32Driver.TYPE_NAME);
		// If no driver of this type is registered, or it has another class, the observed dyes are
		// silently dropped.
		if (d instanceof Real32Driver) {
			((Real32Driver) d).dyesObserved(usedDyes);
		}
	}

	/**
	 * Retrieve {@link InitialConnectionData} from the instrument, if it is available.
	 * This will also check that the {@link #id()} matches the instrument 
	 * 
	 * @param timeoutMillis in milliseconds
	 * @return initial data
	 * @throws ITISNetworkConnectionException
	 * @throws IOException if the data could not be retrieved or is invalid
	 */
	public InitialConnectionData retrieveInitialData(long timeoutMillis) throws ITISNetworkConnectionException, IOException {
		// Find the current IP for the instrument
		findYourSelf();

		// Assume we can't connect
		DeviceStatus finalStatus = DeviceStatus.UNKNOWN;
		try {

			// Connect directly to the host
			ITISNetworkComms comms = new ITISNetworkComms(host().get(), 5656, true, timeoutMillis);
			comms.start(Executors.defaultThreadFactory());

			// Check id
			InitialConnectionData result = InitialConnectionData.parseBuffer(comms.initialDataBuffer(), comms.version());
			// The id comparison is case-sensitive and a null stored id would throw here.
			if (!id().get().equals(result.id())) { throw new IOException("Instrument was expected to have id '"
					+ id().get() + "',\n" + "but actually has id '" + result.id() + "'."); }

			// If we reach this point then we're safe to report the instrument's status as available
			finalStatus = DeviceStatus.AVAILABLE;

			// return
			return result;
		} catch (ITISNetworkConnectionException e) {
			// Connection errors map to a specific status, while other IO failures, including an id
			// mismatch, map to ERRORED.
			finalStatus = errorToStatus(e.error());
			throw e;
		} catch (IOException e) {
			finalStatus = DeviceStatus.ERRORED;
			throw e;
		} finally {
			updateStatus(finalStatus);
		}
	}
	
	/**
	 * Measures the data rate of the connection between this computer and the instrument
	 * 
	 * @return The measured data rate
	 * 
	 * @throws ITISNetworkConnectionException
	 * @throws IOException if the data could not be retrieved or is invalid
	 */
	public double connectionSpeedTest(long timeoutMS) throws ITISNetworkConnectionException, IOException {
		// Get comms
		Real32InstrumentConnection comms = openComms(VersionMismatchResponse.DISCONNECT, timeoutMS);

		// Run speed test
		try {
			double result =  comms.measureConnectionDataRate(timeoutMS);
			return result;
		} finally {
			comms.close();
		}
	}

	/**
	 * Open {@link Real32InstrumentConnection} to this instrument, whose {@link #id()} must match the actual instrument id.
	 * 
	 * @return open comms
	 * @throws ITISNetworkConnectionException
	 * @throws IOException if the instrument id does not match a found instrument, or it is not available for another reason
	 */
	public Real32InstrumentConnection openComms(VersionMismatchResponse mismatchResponse) throws ITISNetworkConnectionException, IOException {
		// The default timeout is 10000 ms, the same fixed value used by resumeComms.
		return openComms(mismatchResponse, 10000);
	}

	/**
	 * Open {@link Real32InstrumentConnection} to this instrument, whose {@link #id()} must match the actual instrument id.
	 * Shows a busy dialog while connecting.
	 * 
	 * @return open comms
	 * @throws ITISNetworkConnectionException
	 * @throws IOException if the instrument id does not match a found instrument, or it is not available for another reason
	 */
	public Real32InstrumentConnection openCommsWithDialog(VersionMismatchResponse mismatchResponse, long timeoutMillis) throws ITISNetworkConnectionException, IOException {
		// -1 means no resume packet is given, and false means packet resumption is not required.
		return openCommsWithDialog(mismatchResponse, timeoutMillis, -1, false);
	}

	/**
	 * Open {@link Real32InstrumentConnection} to this instrument, whose {@link #id()} must match the actual instrument id.
	 * Shows a busy dialog while connecting.
	 * 
	 * @param nextPacketToProcess When resuming, the packet count that should be processed next. -1
	 * 				indicates that this should be ignored.
	 * @param reallyNeedsPackets When resuming, whether the instrument is required to support packet
	 * 				resumption.
	 * 
	 * @return open comms
	 * @throws ITISNetworkConnectionException
	 * @throws IOException if the instrument id does not match a found instrument, or it is not available for another reason
	 */
	public Real32InstrumentConnection openCommsWithDialog(VersionMismatchResponse mismatchResponse, long timeoutMillis, 
			final int nextPacketToProcess, boolean reallyNeedsPackets) throws ITISNetworkConnectionException, IOException {
		// The worker cannot throw checked exceptions to this thread, so its outcome is passed back
		// through these references and rethrown after the busy dialog returns.
		final AtomicReference<Real32InstrumentConnection> connRef = new AtomicReference<Real32InstrumentConnection>(null);
		final AtomicReference<ITISNetworkConnectionException> inceRef = new AtomicReference<ITISNetworkConnectionException>(null);
		final AtomicReference<IOException> ioeRef = new AtomicReference<IOException>(null);

		final VersionMismatchResponse mmr = mismatchResponse;
		final long timeout = timeoutMillis;

		// This put up a "waiting dialog"
		DialogAndWorkerUtil.busyDialogWhileRunning(null, "Please wait...", "Connecting to instrument", new SwingWorker<Exception, Object>() {

			@Override
			protected Exception doInBackground() {
				try {

					connRef.set(openComms(mmr, timeout, nextPacketToProcess, reallyNeedsPackets));
					return null;
				} catch (ITISNetworkConnectionException e) {
					inceRef.set(e);
					return e;
				} catch (IOException e) {
					ioeRef.set(e);
					return e;
				}

			}

			@Override
			protected void done() {
				// Get the exception, if any, from doInBackground
				Exception e = null;
				try {
					e = get();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				} catch (ExecutionException e1) {
					e1.printStackTrace();
				}

				// Display exception message if appropriate
				if (e != null) {
					JOptionPane.showMessageDialog(null, "Could not connect to instrument:\n" + e.getMessage(),
							"Instrument error.", JOptionPane.ERROR_MESSAGE);
				}

			}
		});

		// The network exception is checked first, then the IO exception, then the connection; the
		// worker sets at most one of them, so the order only matters if that changes.
		if (inceRef.get() != null) throw inceRef.get();
		if (ioeRef.get() != null) throw ioeRef.get();
		if (connRef.get() != null) return connRef.get();

		// Either IOR or ITISException should have been set if connRef not set, this should not happen
		throw new IOException("Unexpected error connecting to instrument.");
	}

	/**
	 * Like {@link #openComms(VersionMismatchResponse)} except used to resume comms of an experiment
	 * from a given packet.
	 */
	public Real32InstrumentConnection resumeComms(VersionMismatchResponse mismatchResponse, int nextPacketToProcess, boolean reallyNeedsPackets) throws ITISNetworkConnectionException, IOException {
		// Use a fixed length 10 second timeout
		return openComms(mismatchResponse, 10000, nextPacketToProcess, reallyNeedsPackets);
	}

	/**
	 * Open {@link Real32InstrumentConnection} to this instrument, whose {@link #id()} must match the actual instrument id.
	 * 
	 * @return open comms
	 * @throws ITISNetworkConnectionException
	 * @throws IOException if the instrument id does not match a found instrument, or it is not available for another reason
	 */
	public Real32InstrumentConnection openComms(VersionMismatchResponse mismatchResponse, long timeoutMillis) throws ITISNetworkConnectionException, IOException {
		return openComms(mismatchResponse, timeoutMillis, -1, false);
	}

	/**
	 * Open {@link Real32InstrumentConnection} to this instrument, whose {@link #id()} must match the actual instrument id.
	 * 
	 * @return open comms
	 * @throws ITISNetworkConnectionException
	 * @throws IOException if the instrument id does not match a found instrument, or it is not available for another reason
	 */
	public Real32InstrumentConnection openComms(VersionMismatchResponse mismatchResponse, long timeoutMillis, 
			final int nextPacketToProcess, boolean reallyNeedsPackets) throws ITISNetworkConnectionException, IOException {
		// Find the current IP for the instrument
		findYourSelf();

		// Assume we can't connect
		DeviceStatus finalStatus = DeviceStatus.UNKNOWN;
		// finalStatus starts as UNKNOWN and only becomes AVAILABLE after the id and version checks
		// pass; the finally block always publishes whichever status was reached, including on
		// unchecked exceptions.
		try {
			// Connect directly to the host
			ITISNetworkComms comms = new ITISNetworkComms(host().get(), 5656, false, timeoutMillis, 
					mismatchResponse == VersionMismatchResponse.TOLERATE_OLD_PACKETS,
					nextPacketToProcess, reallyNeedsPackets);
			comms.start(Executors.defaultThreadFactory());

			// Get id
			InitialConnectionData result = InitialConnectionData.parseBuffer(comms.initialDataBuffer(), comms.version());
			// An id mismatch means the host reached is a different instrument, so the connection
			// is closed before failing; a mismatch reports ERRORED status.
			if (!id().get().equals(result.id())) {
				// Close before throwing exception
				comms.close();

				throw new IOException("Instrument was expected to have id '" + id().get() + "',\n"
						+ "but actually has id '" + result.id() + "'.");
			}

			// Compare the instrument version with the firmware version of the Real32Driver
			int realFWV = Real32Driver.firmwareVersion();
			// The instrument version must equal the driver firmware version exactly; older is
			// handled per mismatchResponse, newer always closes and fails.
			if (comms.version() < realFWV) {
				// When a firmware stream exists, the update is started on this connection and the
				// call still ends with an IOException, so callers never get a connection back from
				// an update; status is then reported as ERRORED.
				if (mismatchResponse == VersionMismatchResponse.IGNORE_PACKETS_AND_UPDATE) {
					// Firmware update triggered - initiate a firmware update inline
					InputStream fwStream = Real32Driver.firmwareStream();
					if (fwStream != null) {
						// The connection is not closed here before throwing, because the update
						// was handed this comms object.
						Real32Driver.updateFirmware(comms, fwStream, null);

						// Report the connection as failed once the update has been started
						throw new IOException("Instrument version was " + comms.version() + ", required update to "
								+ realFWV + ".");
					} else {
						// No firmware available for the update, so close and fail
						comms.close();
						throw new ITISNetworkConnectionException(ITISNetworkConnectionError.INSTRUMENT_VERSION_TOO_OLD,
								"Instrument version was " + comms.version() + ", newest version is " + realFWV
								+ ", no firmware available to update instrument.");
					}
				} else if (mismatchResponse == VersionMismatchResponse.TOLERATE_OLD_PACKETS
						|| mismatchResponse == VersionMismatchResponse.IGNORE_PACKETS_AND_CONTINUE) {
					// No firmware update is triggered, so let this continue
				} else {
					// Can't handle the old version, so close and fail
					comms.close();
					throw new ITISNetworkConnectionException(ITISNetworkConnectionError.INSTRUMENT_VERSION_TOO_OLD,
							"Instrument version was " + comms.version() + ", newest version is " + realFWV
                                    + ", cannot connect. Please start an experiment run to update the instrument firmware."
									);
				}

			} else if (comms.version() > realFWV) {
				// Instrument too new to be supported by this software.
				// Close before throwing exception
				comms.close();

				throw new ITISNetworkConnectionException(ITISNetworkConnectionError.INSTRUMENT_VERSION_TOO_RECENT,
						"Instrument version is too recent to be supported by this software - please update to the latest software version.\n"
								+ "Instrument version is " + comms.version() + ", this software supports version "
								+ realFWV + " only.");
			}

			// If we reach this point then we're safe to report the instrument's status as available
			finalStatus = DeviceStatus.AVAILABLE;

			// Can return
			return new Real32InstrumentConnection(comms, result);
		} catch (ITISNetworkConnectionException e) {
			finalStatus = errorToStatus(e.error());
			throw e;
		} catch (IOException e) {
			finalStatus = DeviceStatus.ERRORED;
			throw e;
		} finally {
			updateStatus(finalStatus);
		}
	}

	/** Converts a connection error to an associated device status */
	private static DeviceStatus errorToStatus(ITISNetworkConnectionError e) {
		// Decide status to report
		DeviceStatus finalStatus = DeviceStatus.NOT_CONNECTED;
		if (e == ITISNetworkConnectionError.BUSY) {
			finalStatus = DeviceStatus.BUSY;
		} else if (e == ITISNetworkConnectionError.INSTRUMENT_VERSION_TOO_OLD) {
			finalStatus = DeviceStatus.FIRMWARE_UPDATE_REQUIRED;
		} else if (e == ITISNetworkConnectionError.INSTRUMENT_VERSION_TOO_RECENT) {
			finalStatus = DeviceStatus.SOFTWARE_UPDATE_REQUIRED;
		}
		return finalStatus;
	}

	/**
	 * Update the {@link #status()}
	 */
	public void updateStatus(DeviceStatus status) {
		// The status is changed under the Props lock, and set is skipped when unchanged so
		// listeners are not notified for a repeated status.
		Props.acquire();
		try {
			if (statusMutable.get() != status) statusMutable.set(status);
		} finally {
			Props.release();
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return Real32Plugin.instrumentTypeName() + " Instrument, id '" + id().get() + "' at " //$NON-NLS-1$ //$NON-NLS-2$
				+ host().get();
	}

	/**
	 * Sets and saves the instrument's time
	 * 
	 * @throws IOException
	 * @throws ITISNetworkConnectionException
	 */
	public SetUTCRequest updateTime(int hours, long timeoutMillis) throws ITISNetworkConnectionException, IOException {
		// Open connection, and force packet processing to occur
		Real32InstrumentConnection conn = openComms(VersionMismatchResponse.TOLERATE_OLD_PACKETS, timeoutMillis, -1, true);

		try {
			SetUTCRequest utcReq = conn.comms().waitForSetAndSaveTime(hours, timeoutMillis);

			return utcReq;
		} finally {
			conn.close();
		}
	}

	@Override
	public Prop<String> usbFile() {
		return usbFile;
	}
}
