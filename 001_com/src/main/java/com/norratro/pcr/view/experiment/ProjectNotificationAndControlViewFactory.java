package com.norratro.pcr.view.experiment;

import com.norratro.pcr.PCR;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.device.run.RunStateException;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.NotificationDefault;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.notification.NotificationStoreViewFactory;
import com.norratro.pcr.view.run.RunProgressBarView;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.EnableAction;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.SimpleCalculation;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;

/**
 * Creates views of the control panel, which may display state and then provide
 * controls for the PCR {@link Run}
 */
public class ProjectNotificationAndControlViewFactory {

	/**
	 * The icon for the "start" action
	 */
	private static final Icon START_ICON = Views.getIconFactory()
			.getIcon(IconFactory.IconSize.SMALL, "actions", "media-playback-start"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * The icon for the "abort" action
	 */
	private static final Icon ABORT_ICON = Views.getIconFactory()
			.getIcon(IconFactory.IconSize.SMALL, "actions", "media-playback-stop"); //$NON-NLS-1$ //$NON-NLS-2$
	
	/**
	 * The source of views of a {@link Project}, which can also be
	 * registered with {@link Views}
	 */
	private static final JViewSource<Project> SOURCE = new JViewSource<Project>() {

		@Override
		public JView get(Reference<? extends Project> model) {
			return makeView(model);
		}

	};

	/**
	 * @return {@link #SOURCE}
	 */
	public static final JViewSource<Project> source() {
		return SOURCE;
	}

	/**
	 * @param model the model to make a view of
	 * 
	 * @return a view of the control panel
	 */
	public static JView makeView(Reference<? extends Project> model) {

		// Views we are using
		List<JView> views = new LinkedList<JView>();
		
		// Access to the run, the state and its notifications
		Reference<? extends Experiment> experiment = Props.fromRef(
				Experiment.class, model).toRef(Project.toExperiment);
		final Prop<RunState> stateReference = PathPropBuilder.fromRef(RunState.class,
				experiment).via(Experiment.toRun).to(Run.toState);
		final Reference<? extends Notifications> notifications = PathPropBuilder
				.fromRef(Notifications.class, experiment).via(Experiment.toRun)
				.toRef(Run.toNotifications);
		
		// A progress bar view showing state and progress
		Prop<Double> runProgressProp = PathPropBuilder.fromRef(Double.class, experiment)
				.via(Experiment.toRun).to(Run.toRunProgress);
		Prop<Double> approxSecondsRemainingProp = PathPropBuilder.fromRef(Double.class, experiment)
				.via(Experiment.toRun).to(Run.toApproxSecondsRemaining);
		RunProgressBarView rpbv = new RunProgressBarView(runProgressProp, approxSecondsRemainingProp);
		views.add(rpbv);
		
		// A hiding wrapper for the progress view
		Prop<Boolean> displayProgressProp = Props.calculated(Boolean.class, "displayProgressView",
				stateReference).returning(new Source<Boolean>() {
					
					@Override
					public Boolean get()
							throws NoInstanceAvailableException {
						// The progress bar is shown only while the run is executing.
						return RunState.DURING_EXECUTION.equals(stateReference.get());
					}
				});
		FormLayout layout = new FormLayout("pref, 3dlu", "fill:pref:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.add(rpbv.getComponent(), cc.xy(1, 1));
		JPanel panel = builder.getPanel();
		panel.setOpaque(false);
		HidingView hidingProgressView = new HidingView(displayProgressProp, true, panel);
		views.add(hidingProgressView);
		hidingProgressView.getComponent().setOpaque(false);
		
		// A list of notifications
		JView notificationView = NotificationStoreViewFactory.makeView(notifications);
		views.add(notificationView);
		
		// Start and abort icons
		Prop<Boolean> startEnabledProp = SimpleCalculation.calculateBoolean("enabled",
				new SimpleCalculation<Boolean>(stateReference) {

					@Override
					public Boolean calculate() {
						// Start is enabled only before execution; once started or aborted it stays
						// disabled.
						return stateReference.get() == RunState.BEFORE_EXECUTION;
					}
		});
		Prop<Boolean> abortEnabledProp = SimpleCalculation.calculateBoolean("enabled",
				new SimpleCalculation<Boolean>(stateReference) {

					@Override
					public Boolean calculate() {
						// Abort is enabled only while the run is executing.
						return stateReference.get() == RunState.DURING_EXECUTION;
					}
		});

		// A button for starting the run - enabled for a valid state
		EnableAction startAction = new EnableAction( 
				com.norratro.pcr.view.run.Messages.getString("RunControlAction.startText"), //$NON-NLS-1$
				START_ICON, 
				com.norratro.pcr.view.run.Messages.getString("RunControlAction.startDescription"), //$NON-NLS-1$
				com.norratro.pcr.view.run.Messages.getInt("RunControlAction.startMnemonic"), //$NON-NLS-1$
				new StartRunnable(model), startEnabledProp);
		
		JButton startButtonView = new JButton(startAction);		
		startButtonView.setBackground(new Color(75, 150, 100));
		
		// The actions are added as views, not the buttons, so their enabled state follows the
		// props.
		views.add(startAction);
		
		// A button for aborting the run - enabled for a valid state
		EnableAction abortAction = new EnableAction(
				com.norratro.pcr.view.run.Messages.getString("RunControlAction.abortText"), //$NON-NLS-1$
				ABORT_ICON,
				com.norratro.pcr.view.run.Messages.getString("RunControlAction.abortDescription"), //$NON-NLS-1$
				com.norratro.pcr.view.run.Messages.getInt("RunControlAction.abortMnemonic"), //$NON-NLS-1$
				new AbortRunnable(experiment), abortEnabledProp);

		JButton abortButtonView = new JButton(abortAction);
		abortButtonView.setBackground(new Color(150, 100, 75));
		
		views.add(abortAction);

		// Columns hold, in order, notifications, progress, abort and start; append fills them in
		// that order, so reordering the appends swaps the controls.
		FormLayout controlLayout = new FormLayout(
	            "fill:50dlu:grow, 0dlu, pref, 0dlu, pref, 3dlu, pref",
	            "fill:pref");
		DefaultFormBuilder controlBuilder = new DefaultFormBuilder(controlLayout);
		controlBuilder.append(notificationView.getComponent());
		controlBuilder.append(hidingProgressView.getComponent());
		
		controlBuilder.append(abortButtonView);
		controlBuilder.append(startButtonView);
		
	    JPanel panel2 = controlBuilder.getPanel();
	    panel2.setOpaque(false);
	    return new CompositeView<>(views, panel2, false);

	}
	
	/**
	 * @return true if aborting, false if cancelling
	 */
	private static boolean confirmAbort() {
		
		String yes = com.norratro.pcr.view.run.Messages.getString("ProjectNotificationAndControlViewFactory.yes"); //$NON-NLS-1$
		String no = com.norratro.pcr.view.run.Messages.getString("ProjectNotificationAndControlViewFactory.no"); //$NON-NLS-1$
		
		Object[] possibilities = { yes, no };
		
		int n = JOptionPane.showOptionDialog(null, 
				com.norratro.pcr.view.run.Messages.getString("ProjectNotificationAndControlViewFactory.confirm_abort_run_message"), //$NON-NLS-1$
				com.norratro.pcr.view.run.Messages.getString("ProjectNotificationAndControlViewFactory.confirm_abort_run_title"),  //$NON-NLS-1$
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, 
				null, 
				possibilities, 
				no);
		
		// Closing the dialog returns CLOSED_OPTION, which is treated as cancel.
		return n == JOptionPane.YES_OPTION;
		
	}

	/**
	 * Starts the PCR run of the project's experiment, passing <code>null</code>
	 * as the second parameter of {@link Run#start}
	 */
	static class StartRunnable implements Runnable {
		
		/**
		 * The project model
		 */
		private Reference<? extends Project> model;
		
		/**
		 * @param model see {@link #model}
		 */
		private StartRunnable(Reference<? extends Project> model) {
			this.model = model;
		}
		
		@Override
		public void run() {
			
			// Preparation runs before start and is not undone if start fails.
			PCR.prepareForRun();
			
			try {
				model.value().get().experiment().get().run().get().start(model.value().get(), null);
			} catch (RunStateException e) {
				// A start failure is reported as a notification on the run rather than thrown; the
				// message is appended to the localised prefix.
				model.value().get().experiment().get().run().get().notifications().get().add(new NotificationDefault(com.norratro.pcr.view.run.Messages.getString("ProjectNotificationAndControlViewFactory.cannot_start_run") + e.getMessage(), e.getMessage())); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Asks then aborts a PCR run
	 */
	static class AbortRunnable implements Runnable {
		
		/**
		 * The experiment model
		 */
		private Reference<? extends Experiment> model;
		
		/**
		 * @param model see {@link #model}
		 */
		private AbortRunnable(Reference<? extends Experiment> model) {
			this.model = model;
		}

		@Override
		public void run() {
			try {
				// Nothing happens unless the user confirms; a failed abort is reported as a
				// notification on the run.
				if (confirmAbort()) {
					model.value().get().run().get().abort();
				}
			} catch (RunStateException e) {
				model.value().get().run().get().notifications().get().add(new NotificationDefault(com.norratro.pcr.view.run.Messages.getString("ProjectNotificationAndControlViewFactory.cannot_abort_run"), e.getMessage())); //$NON-NLS-1$
			}
		}
	}
		
}
