package com.norratro.pcr.view.run;

import com.norratro.pcr.device.run.RunState;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

import org.tornetro.graph.axis.TimeInSecondsToString;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.util.GeneralUtils;
import org.tornetro.view.JView;
import org.tornetro.view.update.UpdateManager;

/**
 * Shows run progress as a 0 to 100 bar whose text is the time left, enabled only while a run is
 * executing.
 */
public class RunProgressBarView implements JView, ChangeListener {
	Logger logger = GeneralUtils.logger(RunProgressBarView.class);
	
	/** The progress bar */
	private final JProgressBar progressBar;
	
	/** Progress amount, between 0 and 1 */
	private final Prop<Double> progress;
	
	/** Time left in seconds */
	private final Prop<Double> timeLeft;
	
	/** Run state for deciding whether the progress bar is enabled */
	private final Prop<RunState> runState;
	
	/** Tool for converting the time left in seconds to e.g. a min-sec format */
	private static final TimeInSecondsToString timeFormat = TimeInSecondsToString.instanceSecondsOmitted();
	
	/** Used to trigger the update */
	private UpdateManager updateManager;
	
	/**
	 * Constructor
	 * 
	 * @param progress Progress amount as value between 0 and 1
	 * @param timeLeft Time left in seconds
	 */
	public RunProgressBarView(Prop<Double> progress, Prop<Double> timeLeft) {
		// With no run state the view behaves as if the run is always executing.
		this(progress, timeLeft, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param progress Progress amount as value between 0 and 1
	 * @param timeLeft Time left in seconds
	 * @param runState Run state used to determine whether the progress bar is enabled
	 */
	public RunProgressBarView(Prop<Double> progress, Prop<Double> timeLeft, Prop<RunState> runState) {
		this.progress = progress;
		this.timeLeft = timeLeft;
		this.runState = runState;
		updateManager = Props.getPropSystem().getUpdateManager();
		// Registered with the update manager so that change() can request an update; dispose()
		// must deregister to release it.
		updateManager.registerUpdatable(this);
		progress.features().addListener(this);
		timeLeft.features().addListener(this);
		if (runState != null) runState.features().addListener(this);
		progressBar = new JProgressBar(0, 100);
		progressBar.setStringPainted(true);
		// The initial update sets the bar from the current values; the listeners added above only
		// cover later changes.
		update();
	}
	
	@Override
	public void dispose() {
		progress.features().removeListener(this);
		timeLeft.features().removeListener(this);
		if (runState != null) runState.features().removeListener(this);
		updateManager.deregisterUpdatable(this);
	}

	@Override
	public void commit() {
	}

	@Override
	public boolean isEditing() {
		return false;
	}

	@Override
	public void update() {
		Double prog = progress.get();
		Double time = timeLeft.get();
		// A missing run state counts as executing, so only null values can disable the bar.
		RunState state = runState != null ? runState.get() : RunState.DURING_EXECUTION;
		
		String string = "";
		int value = 0;
		boolean enabled = false;
		
		
		if (prog != null && time != null && state != RunState.BEFORE_EXECUTION && 
		state != RunState.AFTER_EXECUTION) {
			enabled = true;
			// Truncates, so 0.999 gives 99, not 100.
			value = (int)(prog * 100);
			string = timeFormat.transform(time) + Messages.getString("RunProgressBarView.time_left_suffix");
			
			// Below 300 seconds the formatted time is replaced by a fixed message.
			if (time < 300) { //5 minutes
				string = Messages.getString("RunProgressBarView.less_than_5_minutes_left");
			}
			
			// The later checks override the earlier text: "complete" beats the five-minute
			// message, and a negative time left blanks the text entirely.
			if (prog >= 0.999 || time <= 0.001) {
				string = Messages.getString("RunProgressBarView.complete");
			}
			
			if (time < 0) {
				string = "";
			}
		}
		
		// Each property is only set when it differs, to avoid needless repaints.
		if (progressBar.isEnabled() != enabled) {
			progressBar.setEnabled(enabled);
		}
		if (progressBar.getValue() != value) {
			progressBar.setValue(value);
		}
		if (!progressBar.getString().equals(string)) {
			progressBar.setString(string);
		}
	}

	@Override
	public boolean selfNaming() {
		return false;
	}

	@Override
	public Format format() {
		return Format.SINGLE_LINE;
	}

	@Override
	public JComponent getComponent() {
		return progressBar;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		// Updates are deferred through the update manager rather than done inside the change
		// callback.
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}
}
