package com.norratro.pcr.analysis.quantification.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.ManualRange;

/**
 * Settings for views on a quantification analysis
 */
public class QAnalysisViewSettings extends BeanDefault {

	/**
	 * Constraints to use on calculated CQ before display
	 */
	private final Prop<ManualRange> manualCQRange =
		editable(ManualRange.class, "manualCQRange", new ManualRange(0, 45, true));
	
	/**
	 * Filter R_Q target display results
	 */
	private final Prop<Boolean> filterRQTargetDisplay = editable("filterRQTargetDisplay", false);
	
	/**
	 * Filter R_Q sample display results
	 */
	private final Prop<Boolean> filterRQSampleDisplay = editable("filterRQSampleDisplay", false);

	/**
	 * Show early cycles in plottable views
	 */
	private final Prop<Boolean> showEarlyCycles = editable("showEarlyCycles", false);
	
	/**
	 * Every prop is initialised where it is declared, so a new instance shows CQ using a
	 * ManualRange from 0 to 45 with no RQ filtering and with early cycles hidden.
	 */
	public QAnalysisViewSettings() {}

	/**
	 * Constraints to use on calculated CQ before display
	 * @return
	 */
	public Prop<ManualRange> manualCQRange() {
		// This is the manual range applied to calculated CQ values before they are displayed. It
		// does not change the analysis results.
		return manualCQRange;
	}

	/**
	 * Filter R_Q target display results
	 * @return
	 */
	public Prop<Boolean> filterRQTargetDisplay() {
		return filterRQTargetDisplay;
	}

	/**
	 * Filter R_Q sample display results
	 * @return
	 */
	public Prop<Boolean> filterRQSampleDisplay() {
		return filterRQSampleDisplay;
	}

	/**
	 * Show early cycles in plottable views
	 * @return
	 */
	public Prop<Boolean> showEarlyCycles() {
		return showEarlyCycles;
	}
	
	/**
	 * Paths to get from the settings object to various props
	 */
	
	public static final PathStep<QAnalysisViewSettings, ManualRange> toManualCQRange =
		new PathStep<QAnalysisViewSettings, ManualRange>() {
		@Override
		public Prop<ManualRange> transform(QAnalysisViewSettings settings) {
			return settings.manualCQRange();
		}
	};
	
	public static final PathStep<QAnalysisViewSettings, Boolean> toFilterRQTargetDisplay =
		new PathStep<QAnalysisViewSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(QAnalysisViewSettings settings) {
			return settings.filterRQTargetDisplay();
		}
	};

	public static final PathStep<QAnalysisViewSettings, Boolean> toFilterRQSampleDisplay =
		new PathStep<QAnalysisViewSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(QAnalysisViewSettings settings) {
			return settings.filterRQSampleDisplay();
		}
	};
	
	public static final PathStep<QAnalysisViewSettings, Boolean> toShowEarlyCycles =
		new PathStep<QAnalysisViewSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(QAnalysisViewSettings settings) {
			return settings.showEarlyCycles();
		}
	};
	
}
