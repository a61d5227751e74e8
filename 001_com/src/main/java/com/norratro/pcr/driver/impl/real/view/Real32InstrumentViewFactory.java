/*
 * Builds the Swing panel for one real-32 instrument. The panel shows a bean editor for the
 * instrument's properties above a column of buttons that act on the instrument. Each button's
 * action reads the instrument from the reference at click time and does nothing if none is set.
 * The network actions run in a SwingWorker behind a busy dialog: doInBackground catches the
 * failure and returns it as its result instead of throwing, and done() turns that result into a
 * warning or a success message. The dye button appears only when the settings allow it, and the
 * form's row spec has to match the rows that get added.
 */
package com.norratro.pcr.driver.impl.real.view;

import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.communications.SetUTCRequest;
import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.EjectRunnable;
import com.norratro.real32driver.InitialConnectionData;
import com.norratro.real32driver.Real32Instrument;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.tornetro.reference.Reference;
import org.tornetro.ui.impl.DialogAndWorkerUtil;
import org.tornetro.view.JView;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.impl.CompositeView;

/** Creates views for Real32Instrument objects */
public class Real32InstrumentViewFactory {

	/** Maximum time to wait for real-32 instrument during test connection, in milliseconds */
	protected final static long TEST_CONNECTION_TIMEOUT = 10000;

	/** Maximum time to wait for real-32 instrument when getting log file, in milliseconds */
	private final static long RETRIEVE_LOG_FILES_TIMEOUT = 10000;

	/** Maximum time to wait for real-32 instrument when sending dye calibrations, in milliseconds */
	private final static long SEND_DYE_CALIBRATIONS_TO_INSTRUMENT_TIMEOUT = 120000;

	/** Format for displaying data rate */
	private final static DecimalFormat dataRateFormat = new DecimalFormat("##.##");

	/**
	 * Show the dye management failure dialog.
	 */
	public static void showEditFailureDialog() {

		// Both exception types caught by the dye action end here, so the user sees the same error
		// for a network failure as for an I/O failure.
		JOptionPane.showMessageDialog(null, Messages
				.getString("Real32InstrumentViewFactory.dye_management_failed_message"),
				Messages.getString("Real32InstrumentViewFactory.dye_management_failed_title"),
				JOptionPane.ERROR_MESSAGE);

	}

	/**
	 * Makes a JView for a real-32 instrument
	 * 
	 * @param model
	 *            The model to make the view for
	 * @return The new instrument view
	 */
	public static JView makeView(final Reference<? extends Real32Instrument> model) {

		// Only the bean editor goes into this list; the buttons reach the composite view through
		// the panel instead.
		List<JView> views = new LinkedList<JView>();

		BeanEditor editor = BeanEditor.create(model);
		views.add(editor);

		Action manageDyesAction = new AbstractAction(Messages
				.getString("Real32InstrumentViewFactory.manage_dye_calibration_files")) //$NON-NLS-1$
		{

			@Override
			public void actionPerformed(ActionEvent e) {

				// The instrument is read when the button is clicked, not when the view is built,
				// so the button follows whatever the reference holds at that moment.
				Real32Instrument value = model.value().get();

				if (value == null) {
					return;
				}

				try {
					// This is called straight from actionPerformed on the event thread, not
					// through a worker, with the two-minute timeout, so the UI waits for it to
					// return.
					value.editDyeCalibrationList(SEND_DYE_CALIBRATIONS_TO_INSTRUMENT_TIMEOUT);
				} catch (ITISNetworkConnectionException e1) {
					showEditFailureDialog();
				} catch (IOException e1) {
					showEditFailureDialog();
				}

			}

		};
		Action sendTimeAction = new AbstractAction(Messages
				.getString("Real32InstrumentViewFactory.send_system_time_button")) {

			@Override
			public void actionPerformed(ActionEvent e) {

				final Real32Instrument real32Instrument = model.value().get();

				if (real32Instrument == null) {
					return;
				}

				// The AtomicReference carries the request from the background thread to done(),
				// because the worker's own result slot is already used for the exception.
				final AtomicReference<SetUTCRequest> request = new AtomicReference<SetUTCRequest>(
						null);

				SwingWorker<Exception, Object> worker = new SwingWorker<Exception, Object>() {

					@Override
					protected Exception doInBackground() {

						try {
							// Wait for instrument to be responsive
							real32Instrument.findYourSelf();
							// Send system time to Instrument
							request.set(real32Instrument.updateTime(
									(int) (System.currentTimeMillis() / 1000),
									TEST_CONNECTION_TIMEOUT));

							return null;

						} catch (ITISNetworkConnectionException e) {
							return e;
						} catch (IOException e1) {
							return e1;
						}
					}

					@Override
					protected void done() {

						try {
							// done() runs after doInBackground has finished, so get() returns at
							// once, giving the caught exception or null on success.
							Exception e = get();

							if (e != null) {
								JOptionPane
										.showMessageDialog(
												null,
												Messages.getString("Real32InstrumentViewFactory.instrument_connection_failed_message") + e.getMessage(), //$NON-NLS-1$
												Messages.getString("Real32InstrumentViewFactory.instrument_connection_failed_title"), //$NON-NLS-1$
												JOptionPane.WARNING_MESSAGE);
							} else {

								SetUTCRequest setUTCRequest = request.get();
								// Having no exception is not enough: a null request or any state
								// other than SUCCEEDED still shows the failure message.
								if (setUTCRequest != null && setUTCRequest.state() == SetUTCRequest.RequestState.SUCCEEDED){

								JOptionPane
										.showMessageDialog(
												null,
												Messages.getString("Real32InstrumentViewFactory.send_system_time_success_message"),
												Messages.getString("Real32InstrumentViewFactory.send_system_time_success_title"),
												JOptionPane.INFORMATION_MESSAGE);
									
								} else {
									
									JOptionPane.showMessageDialog(null, Messages.getString("Real32InstrumentViewFactory.send_system_time_failure_message"),
											Messages.getString("Real32InstrumentViewFactory.send_system_time_failure_title"),
											JOptionPane.WARNING_MESSAGE);
								}
							}
						} catch (InterruptedException e) {
							// Only exceptions from get() itself land here; doInBackground returns
							// its checked exceptions as values, so these branches just log.
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}

					}

				};

				// The worker is handed to the shared helper together with the wait title and
				// message.
				DialogAndWorkerUtil.busyDialogWhileRunning(null, Messages.getString("Real32InstrumentViewFactory.please_wait"), //$NON-NLS-1$
						Messages.getString("Real32InstrumentViewFactory.sending_system_time"), //$NON-NLS-1$
						worker);

			}
		};

		Action testConnectionAction = new AbstractAction(
				Messages.getString("Real32InstrumentViewFactory.test_instrument_connection")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				final Real32Instrument real32Instrument = model.value().get();

				if (real32Instrument == null) {
					return;
				}

				// Both values are set in the background thread and read in done(); they are only
				// read when no exception came back, so by then both have been set.
				final AtomicReference<String> instrumentId = new AtomicReference<String>(null);
				final AtomicReference<Double> instrumentDataRate = new AtomicReference<Double>(null);

				SwingWorker<Exception, Object> worker = new SwingWorker<Exception, Object>() {

					@Override
					protected Exception doInBackground() {

						try {
							// Wait for instrument to be responsive
							real32Instrument.findYourSelf();
							InitialConnectionData data = real32Instrument
									.retrieveInitialData(TEST_CONNECTION_TIMEOUT);
							// Only the id is kept from the initial data; it is shown in the result
							// message.
							instrumentId.set(data.id());

							// Test speed
							instrumentDataRate.set(real32Instrument.connectionSpeedTest(20000));

							return null;

						} catch (ITISNetworkConnectionException e) {
							return e;
						} catch (IOException e1) {
							return e1;
						}
					}

					@Override
					protected void done() {

						try {
							Exception e = get();

							if (e != null) {
								JOptionPane
										.showMessageDialog(
												null,
												Messages.getString("Real32InstrumentViewFactory.instrument_connection_failed_message") + e.getMessage(), //$NON-NLS-1$
												Messages.getString("Real32InstrumentViewFactory.instrument_connection_failed_title"), //$NON-NLS-1$
												JOptionPane.WARNING_MESSAGE);
							} else {

								// The rate is compared against 1.0 but displayed multiplied by 8
								// next to a fixed 8. For example, a rate of 1.5 shows "12" against
								// "8" as a success, and a rate of 0.75 shows "6" against "8" as a
								// warning.
								if (instrumentDataRate.get() >= 1.0) {
									JOptionPane
											.showMessageDialog(
													null,
													Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_success1") + instrumentId.get() + Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_success2") + dataRateFormat.format(instrumentDataRate.get() * 8) + Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_success3") + dataRateFormat.format(8) + Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_success4"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
													Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_success_title"), //$NON-NLS-1$
													JOptionPane.INFORMATION_MESSAGE);
								} else {
									JOptionPane
											.showMessageDialog(
													null,
													Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_warn1") + instrumentId.get() + Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_warn2") + dataRateFormat.format(instrumentDataRate.get() * 8) + Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_warn3") + dataRateFormat.format(8) + Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_warn4"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
													Messages.getString("Real32InstrumentViewFactory.connected_to_instrument_warn_title"), //$NON-NLS-1$
													JOptionPane.WARNING_MESSAGE);
								}
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}

					}

				};

				DialogAndWorkerUtil.busyDialogWhileRunning(null, Messages.getString("Real32InstrumentViewFactory.please_wait"), //$NON-NLS-1$
						Messages.getString("Real32InstrumentViewFactory.testing_connection"), //$NON-NLS-1$
						worker);
			}
		};

		Action openLidAction = new AbstractAction(
				Messages.getString("Real32InstrumentViewFactory.open_instrument_lid")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				final Real32Instrument real32Instrument = model.value().get();

				if (real32Instrument == null) {
					return;
				}

				// Here findYourSelf sits outside any try block, because it is the only step that
				// can fail without the result being reported.
				SwingWorker<Exception, Object> worker = new SwingWorker<Exception, Object>() {

					@Override
					protected Exception doInBackground() {

						// Wait for instrument to be responsive
						real32Instrument.findYourSelf();

						// EjectRunnable is run synchronously on the worker thread, and it reports
						// failure through getException() rather than by throwing; that exception,
						// or null, becomes the worker's result.
						EjectRunnable eject = new EjectRunnable(real32Instrument);
						eject.run();

						return eject.getException();

					}

					@Override
					protected void done() {

						try {

							Exception e = get();

							if (e != null) {
								JOptionPane
										.showMessageDialog(
												null,
												Messages.getString("Real32InstrumentViewFactory.open_instrument_lid_failure_message") + e.getMessage(), //$NON-NLS-1$
												Messages.getString("Real32InstrumentViewFactory.open_instrument_lid_failure_title"), //$NON-NLS-1$
												JOptionPane.WARNING_MESSAGE);
							} else {
								// The success case uses the short form of showMessageDialog, so it
								// gets the default title and icon.
								JOptionPane
										.showMessageDialog(
												null,
												Messages.getString("Real32InstrumentViewFactory.open_instrument_lid_success_message")); //$NON-NLS-1$
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}

					}

				};

				DialogAndWorkerUtil.busyDialogWhileRunning(null, Messages.getString("Real32InstrumentViewFactory.please_wait"), Messages.getString("Real32InstrumentViewFactory.opening_instrument_lid"), worker);
			}
		};

		Action openReportFile = new AbstractAction(
				Messages.getString("Real32InstrumentViewFactory.retrieve_instrument_report_file")) {

			@Override
			public void actionPerformed(ActionEvent e) {
				final Real32Instrument real32Instrument = model.value().get();

				if (real32Instrument == null) {
					return;
				}

				JFileChooser saveFileChooser = new JFileChooser();
				saveFileChooser.setDialogTitle(Messages
						.getString("Real32InstrumentViewFactory.choose_directory_to_save_instrument_report_file")); //$NON-NLS-1$
				// Only folders can be picked, because the file name is built from the instrument
				// id below.
				saveFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

				int returnVal = saveFileChooser.showSaveDialog(null);

				// Early exit if user not picked a Folder
				if (returnVal != JFileChooser.APPROVE_OPTION) {
					return;
				}

				File saveDir = saveFileChooser.getSelectedFile();

				// The path is built on the event thread before the worker starts. For example,
				// instrument id A12 gives ReportForInstrumentId_A12.dgf inside the chosen folder.
				final File zipFile = new File(saveDir, "ReportForInstrumentId_" + //$NON-NLS-1$
						real32Instrument.id().get() + ".dgf"); //$NON-NLS-1$
				SwingWorker<Exception, Object> worker = new SwingWorker<Exception, Object>() {

					@Override
					protected Exception doInBackground() {

						try {
							real32Instrument.findYourSelf();
							// The logs are written into zipFile with the log-retrieval timeout,
							// after findYourSelf has confirmed the instrument responds.
							real32Instrument.retrieveLogsToZip(zipFile, RETRIEVE_LOG_FILES_TIMEOUT);

							return null;
						} catch (ITISNetworkConnectionException e) {
							return e;
						} catch (IOException e1) {
							return e1;
						}
					}

					@Override
					protected void done() {

						try {
							Exception e = get();

							if (e != null) {
								JOptionPane
										.showMessageDialog(
												null,
												Messages.getString("Real32InstrumentViewFactory.retrieve_instrument_report_file_failure_message") + e.getMessage(), //$NON-NLS-1$
												Messages.getString("Real32InstrumentViewFactory.retrieve_instrument_report_file_failure_title"), //$NON-NLS-1$
												JOptionPane.WARNING_MESSAGE);
							} else {

								JOptionPane
										.showMessageDialog(
												null,
												Messages.getString("Real32InstrumentViewFactory.retrieve_instrument_report_file_success_message"), //$NON-NLS-1$
												Messages.getString("Real32InstrumentViewFactory.retrieve_instrument_report_file_success_title"), //$NON-NLS-1$
												JOptionPane.INFORMATION_MESSAGE);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						} catch (ExecutionException e) {
							e.printStackTrace();
						}

					}

				};

				DialogAndWorkerUtil.busyDialogWhileRunning(null, Messages.getString("Real32InstrumentViewFactory.please_wait"), Messages.getString("Real32InstrumentViewFactory.retrieve_instrument_report_wait_title"), worker);

			}
		};

		// Each button takes its label from its action's name. The dye button is always created but
		// only added to the form when the settings allow it.
		JButton manageDyesButton = new JButton(manageDyesAction);
		JButton sendTimeButton = new JButton(sendTimeAction);
		JButton testInstrumentConnectionButton = new JButton(testConnectionAction);
		JButton openLidButton = new JButton(openLidAction);
		JButton openReportFileButton = new JButton(openReportFile);

		

		// The odd rows hold components and the even rows are gaps, with a wider 7dlu gap before
		// the actions separator. With dye management there are 15 rows for 8 components; without
		// it there are 13 rows for 7. Adding or removing a button needs a matching pref/gap pair
		// in both strings.
		DefaultFormBuilder builder = new DefaultFormBuilder(new FormLayout("fill:pref:grow",
				(PCR.settings().canManageInstrumentDyes() ? "pref, 3dlu, pref, 7dlu, pref, 3dlu, "
						+ "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref" : "pref, 3dlu, pref, 7dlu, pref, 3dlu, "
						+ "pref, 3dlu, pref, 3dlu, pref, 3dlu, pref"))); //$NON-NLS-1$ //$NON-NLS-2$

		CellConstraints cc = new CellConstraints();

		// y starts at 1 and steps by 2, so every component lands on an odd pref row and the gap
		// rows are skipped.
		int y = 1;
		builder.addSeparator(Messages.getString("Real32InstrumentViewFactory.instrument_details"), cc.xy(1, y)); //$NON-NLS-1$
		y += 2;
		builder.add(editor.getComponent(), cc.xy(1, y));
		y += 2;

		builder.addSeparator(Messages.getString("Real32InstrumentViewFactory.instrument_actions"), cc.xy(1, y)); //$NON-NLS-1$
		y += 2;
		builder.add(openLidButton, cc.xy(1, y));
		y += 2;
		
		// This check has to agree with the one in the row spec above; if they differed, the
		// buttons after it would land on gap rows or past the last row.
		if (PCR.settings().canManageInstrumentDyes()) {
			builder.add(manageDyesButton, cc.xy(1, y));
			y += 2;
		}
		
		builder.add(testInstrumentConnectionButton, cc.xy(1, y));
		y += 2;
		builder.add(openReportFileButton, cc.xy(1, y));
		y += 2;
		builder.add(sendTimeButton, cc.xy(1, y));
		y += 2;
		JPanel panel = builder.getPanel();

		// The composite view pairs the editor list with the built panel, which already contains
		// the editor's component.
		return new CompositeView<JPanel>(views, panel, true);
	}

}
