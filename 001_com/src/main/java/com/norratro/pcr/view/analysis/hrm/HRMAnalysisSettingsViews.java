/*
 * Builds the Swing editor for one HRM analysis settings object that is reached through a
 * reference. Each setting is bound as a property derived from that reference, each property gets
 * an editor view, and the editors are placed on card panels. The constructor does all the work. It
 * gathers every editor into one list so the CompositeView built at the end holds them together
 * with the card component. The three list references are kept in fields and returned by the
 * getters, so other views can share the same lists and selections.
 */
package com.norratro.pcr.view.analysis.hrm;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.hrm.impl.HRMAnalysisSettings;
import com.norratro.pcr.analysis.hrm.impl.MeltNormalisationInterval;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.graph.threshold.IntervalThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.NumberConverterDefaults;
import org.tornetro.util.PropUtils;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

public class HRMAnalysisSettingsViews
{
	
	/**
	 * Main view
	 */
	private JView mainView;
	
	/**
	 * References to lists of {@link IntervalThreshold}s which act as temperature ranges
	 * for normalisation
	 */
	private ListAndSelectionAndValueReference<IntervalThreshold> intervalsRef;
	
	/**
	 * References to lists specifying a RFU threshold for analysis setup
	 */
	private ListAndSelectionAndValueReferenceDefault<Bean> intensityThresholdsRef;
	
	/**
	 * References to lists specifying a RFU threshold for manual difference peak intensity calling
	 */
	private ListAndSelectionAndValueReferenceDefault<Bean> intensityCallThresholdsRef;
	
	/**
	 * Make for the given settings references
	 * 
	 * @param settings settings to apply to {@link HRMAnalysisSettings}
	 * @param targets list of targets to which an {@link HRMAnalysisSettings} could apply
	 * @param wells list of wells to which an {@link HRMAnalysisSettings} could apply
	 */
	public HRMAnalysisSettingsViews(
			Reference<? extends HRMAnalysisSettings> settings,
			Prop<CList<PCRTarget>> targets, Prop<CList<Well>> wells)
	{
		// Collects every editor view created below, so the composite view holds all of them. This
		// includes the calling spinner even when its card is never shown.
		List<JView> infoViews = new LinkedList<JView>();
		
		// The spinner edits a number two steps down from the settings: first the settings'
		// intensity threshold object, then that object's intensity value.
		final Prop<Double> intensityThresholdProp = Props.editableFromRef(
				Double.class, settings).via(HRMAnalysisSettings.toIntensityThreshold).to(
				CoordinateThreshold.toIntensityThreshold);
		
		// Follows the same path shape as the raw intensity threshold, reaching the call
		// threshold's number through the same CoordinateThreshold accessor.
		final Prop<Double> intensityCallThresholdProp = Props.editableFromRef(
				Double.class, settings).via(HRMAnalysisSettings.toIntensityCallThreshold).to(
				CoordinateThreshold.toIntensityThreshold);
		
		// Writing to this property sets the settings' target, so choosing an entry in the combo
		// below changes the target directly.
		Prop<PCRTarget> target = PathPropBuilder.editableFromRef(
				PCRTarget.class, settings).to(HRMAnalysisSettings.toTarget);
		
		// The combo offers every entry of the targets property and shows and sets the target bound
		// above.
		ListComboView<PCRTarget> targetView = ListComboView.create(
				PCRTarget.class, targets, target);
		infoViews.add(targetView);
		
		// Follows the settings' temperature interval list, so the table edits the intervals held
		// by the current settings.
		Prop<CList<IntervalThreshold>> intervalsProp = Props.listFromRef(
				IntervalThreshold.class, settings).to(HRMAnalysisSettings.toTemperatureIntervals);
		
		// Adds a selection and value on top of the interval list. The table below and callers of
		// getTemperatureIntervalsReference work through this same object.
		this.intervalsRef = new ListAndSelectionAndValueReferenceDefault<IntervalThreshold>(
				IntervalThreshold.class, intervalsProp);
		
		// This reference and the call threshold reference below get no editor in this class. They
		// are only handed out through their getters.
		Prop<? extends CList<Bean>> intensityThresholdsProp = Props.listFromRef(
				Bean.class, settings).to(HRMAnalysisSettings.toIntensityThresholds);
		this.intensityThresholdsRef = new ListAndSelectionAndValueReferenceDefault<Bean>(
				Bean.class, intensityThresholdsProp);
		
		Prop<? extends CList<Bean>> intensityCallThresholdsProp = Props.listFromRef(Bean.class, settings).to(
				HRMAnalysisSettings.toIntensityCallThresholds);
		this.intensityCallThresholdsRef = new ListAndSelectionAndValueReferenceDefault<Bean>(Bean.class,
				intensityCallThresholdsProp);
		
		// The interval table draws its rows through a BeanRowView built on a new
		// MeltNormalisationInterval.
		BeanRowView<IntervalThreshold> intervalInfo = new BeanRowView<IntervalThreshold>(
				new MeltNormalisationInterval());
		
		SingleSelectionListTableView<IntervalThreshold> intervalTable = new SingleSelectionListTableView<IntervalThreshold>(
				intervalsRef, intervalInfo);
		infoViews.add(intervalTable);
		
		// The normalisation panel receives this scroll pane, not the bare table component.
		JScrollPane intervalScrollPane = new JScrollPane(
				intervalTable.getComponent());
		
		// The model's own start value is 0.1, its range is 0 to 1, and its step is 0.1. For
		// example, two clicks up from 0.1 give 0.3, and no click can go past 1.
		NumberPropSpinnerEditor<Double> intensityThreshold = new NumberPropSpinnerEditor<Double>(
				intensityThresholdProp,
				new SpinnerNumberModel(0.1d, 0d, 1d, 0.1d),
				NumberConverterDefaults.getDoubleConverter());
		
		infoViews.add(intensityThreshold);
		
		// Unlike the raw threshold, this range allows negative values, from -10 to 10 in steps of
		// 0.05. For example, two clicks down from the start value of -0.1 give -0.2.
		NumberPropSpinnerEditor<Double> intensityCall = new NumberPropSpinnerEditor<Double>(
				intensityCallThresholdProp,
				new SpinnerNumberModel(-0.1d, -10d, 10d, 0.05d),
				NumberConverterDefaults.getDoubleConverter());
		
		infoViews.add(intensityCall);
		
		
		// Each checkbox is given two properties: the boolean setting it edits, and a label
		// property holding the localised name of that setting.
		BooleanPropCheckboxEditor useTempShift = BooleanPropCheckboxEditor.create(
				Props.editableFromRef(Boolean.class, settings).to(HRMAnalysisSettings.toUseTemperatureShift), 
				Props.create("useTemperatureShiftName", PropUtils.localisedName(HRMAnalysisSettings.class, "useTemperatureShift")));
		
		BooleanPropCheckboxEditor useNormalisation = BooleanPropCheckboxEditor.create(
				Props.editableFromRef(Boolean.class, settings).to(HRMAnalysisSettings.toUseBilinearNormalisation), 
				Props.create("useBilinearNormalisationName", PropUtils.localisedName(HRMAnalysisSettings.class, "useBilinearNormalisation")));
		
		infoViews.add(useTempShift);
		infoViews.add(useNormalisation);
		
		// This spinner comes from the createDouble factory, so no model or limits are set here.
		NumberPropSpinnerEditor<Double> filterSDView = NumberPropSpinnerEditor.createDouble(Props.editableFromRef(Double.class, settings).to(HRMAnalysisSettings.toFilterSD));
		
		infoViews.add(filterSDView);
				
		// Build layouts
		
		FormLayout mainLayout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, 3dlu, pref, 7dlu, pref");
		// In every panel, labels go in column 1 and editors in column 3. The cc.xyw calls span all
		// three columns for the explanation text, the separator and the table.
		DefaultFormBuilder mainBuilder = new DefaultFormBuilder(mainLayout);
		// One CellConstraints serves all the builders. Each xy or xyw call resets it for the cell
		// being added, so it must be called again before every add.
		CellConstraints cc = new CellConstraints();
		mainBuilder.addLabel(PropUtils.localisedName(HRMAnalysisSettings.class, "target") + ":", cc.xy(1, 1));
		mainBuilder.add(targetView.getComponent(), cc.xy(3, 1));
		mainBuilder.addLabel(PropUtils.localisedName(HRMAnalysisSettings.class, "filterSD") + ":", cc.xy(1, 3));
		mainBuilder.add(filterSDView.getComponent(), cc.xy(3, 3));
		mainBuilder.add(new JLabel(PropUtils.localisedName(HRMAnalysisSettings.class, "filterSDExplanation"), SwingConstants.CENTER), cc.xyw(1, 5, 3));
		JPanel mainPanel = mainBuilder.getPanel();
		
		// The last row is fill:60px:grow, so the interval table starts at 60 pixels and stretches
		// as the panel grows.
		FormLayout normLayout = new FormLayout(
				Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, 5dlu, pref, 3dlu, fill:60px:grow");
		
		DefaultFormBuilder normBuilder = new DefaultFormBuilder(normLayout);
		normBuilder.add(useNormalisation.getComponent(), cc.xy(3, 1));
		normBuilder.addSeparator("Temperature Ranges", cc.xyw(1, 3, 3));
		normBuilder.add(intervalScrollPane, cc.xyw(1, 5, 3));
		JPanel normPanel = normBuilder.getPanel();
		
		FormLayout tempShiftPanel = new FormLayout(
				Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, 3dlu, pref");
		DefaultFormBuilder tempShiftBuilder = new DefaultFormBuilder(tempShiftPanel);
		tempShiftBuilder.add(useTempShift.getComponent(), cc.xy(3, 1));
		tempShiftBuilder.addLabel(PropUtils.localisedName(HRMAnalysisSettings.class, "intensityThreshold") + ":", cc.xy(1, 3));
		tempShiftBuilder.add(intensityThreshold.getComponent(), cc.xy(3, 3));
		JPanel tempShiftPanelComponent = tempShiftBuilder.getPanel();
		
		// Collect component (and maybe views) together
		List<CardComponent> cards = new ArrayList<CardComponent>();
		
		// The cards are added in the order Raw, Normalization, Temp. Shift, with Calling appended
		// last only when it is enabled.
		cards.add(new CardComponent(mainPanel, "Raw"));
		cards.add(new CardComponent(normPanel, "Normalization"));
		cards.add(new CardComponent(tempShiftPanelComponent, "Temp. Shift"));

		// The Calling card exists only when the application settings enable manual HRM intensity
		// calling. Otherwise the call threshold spinner is built but placed in no panel.
		if (PCR.settings().enableManualHRMIntensityCalling())
		{
			FormLayout callLayout = new FormLayout(
					Views.getViewSystem().getStandard3ColumnDefinition(), "pref");
			DefaultFormBuilder callBuilder = new DefaultFormBuilder(
					callLayout);
			callBuilder.addLabel(PropUtils.localisedName(HRMAnalysisSettings.class, "intensityCallThreshold") + ":", cc.xy(1, 1));
			callBuilder.add(intensityCall.getComponent(), cc.xy(3, 1));
			JPanel callComponent = callBuilder.getPanel();
			cards.add(new CardComponent(callComponent, "Calling"));
		}
		
		CardsBuilderComponent mainComponent = CardsBuilder.build(cards);
		
		mainView = new CompositeView<HRMAnalysisSettings>(infoViews, mainComponent, false);
	}
	
	/**
	 * Get the main {@link JView}, defining the entire main views
	 * @return main view
	 */
	public JView getMainView()
	{
		return mainView;
	}
	
	/**
	 * Get the reference which gives access to temperature ranges for normalisation
	 * @return reference
	 */
	public ListAndSelectionAndValueReference<IntervalThreshold> getTemperatureIntervalsReference()
	{
		// Returns the same reference that backs the interval table, so a selection made in the
		// table can be read through it.
		return intervalsRef;
	}
	
	/**
	 * @return {@link ListAndSelectionAndValueReference} to the intensity thresholds
	 */
	public ListAndSelectionAndValueReference<Bean> getIntensityThresholdsReference()
	{
		return intensityThresholdsRef;
	}

	/**
	 * @return {@link ListAndSelectionAndValueReference} to the intensity call thresholds
	 */
	public ListAndSelectionAndValueReference<Bean> getIntensityCallThresholdsReference()
	{
		return intensityCallThresholdsRef;
	}
}
