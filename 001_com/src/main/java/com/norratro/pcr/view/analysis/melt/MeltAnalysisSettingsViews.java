package com.norratro.pcr.view.analysis.melt;

import com.norratro.pcr.analysis.melt.impl.HMeltAnalysisSettings;
import com.norratro.pcr.analysis.melt.impl.MeltPeakRegion;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.wells.PCRTarget;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * Build view for {@link HMeltAnalysisSettings}
 */
public class MeltAnalysisSettingsViews {
	
	/**
	 * The main melt analysis view
	 */
	private JView mainView;

	/**
	 * List of {@link HThreshold} entries for melt peak areas
	 */
	private ListAndSelectionAndValueReference<HThreshold> thresholdsRef;
	
	/**
	 * Construct
	 * 
	 * @param hmelt the {@link HMeltAnalysisSettings} being viewed
	 * @param targets {@link CList} of {@link PCRTarget}, to allow user to specify
	 * 	which target to apply peak areas to
	 */
	public MeltAnalysisSettingsViews(Reference<? extends HMeltAnalysisSettings> hmelt,
			Prop<CList<PCRTarget>> targets) {
		// Every view built here goes into this list so the composite view can own them, including
		// ones only reached through the card panels.
		List<JView> allSettingsViews = new LinkedList<JView>();
		
		// Prop for the list of thresholds
		Prop<CList<HThreshold>> thresholdsProp = 
				PathPropBuilder
					.listFromRef(HThreshold.class, "thresholds", hmelt, ReadOnlyProcessor.<CList<HThreshold>>get())
				.to(HMeltAnalysisSettings.toThresholds);
		
		// Build list with selection
		thresholdsRef = new ListAndSelectionAndValueReferenceDefault<HThreshold>(HThreshold.class, thresholdsProp);

		// Build a table to show the peak areas
		BeanRowView<HThreshold> rowView = new BeanRowView<HThreshold>(new MeltPeakRegion());
		// The table edits the same list and selection as the add/remove buttons, so both stay in
		// step through thresholdsRef.
		SingleSelectionListTableView<HThreshold> thresholdsTableView =
				new SingleSelectionListTableView<HThreshold>(thresholdsRef, rowView);
		
		allSettingsViews.add(thresholdsTableView);
		
		// Build a source to create a new threshold
		Source<HThreshold> defaultThreshold = new Source<HThreshold>() {

			@Override
			public HThreshold get()
					throws NoInstanceAvailableException {
				// New regions always start with the same name and a 75.0 to 85.0 Tm window, so
				// adding several gives duplicate names until the user edits them.
				return new MeltPeakRegion("Peak 1", 75.0, 85.0, 0.01);
			}
			
		};
		
		// Make view to add/remove/reorder thresholds
		JView thresholdButtonsView = ListButtonsViewFactory.makeView(thresholdsRef,
				defaultThreshold);
		allSettingsViews.add(thresholdButtonsView);
		
		// Make a scrollpane for the table
		JScrollPane scrollPane = new JScrollPane(thresholdsTableView.getComponent());
		// A small preferred size lets the form's growing row, not the table's row count, decide
		// the scroll pane height.
		scrollPane.setPreferredSize(new Dimension(100, 100));
		
		// Prop to select target
		Prop<PCRTarget> target = PathPropBuilder
				.editableFromRef(PCRTarget.class, hmelt)
			.to(HMeltAnalysisSettings.toTarget);
		
		// Combo to select target
		ListComboView targetCombo = ListComboView.create(PCRTarget.class, targets, target);
		// Two combos share the same target prop, because a Swing component can sit in only one
		// panel and each card needs its own.
		allSettingsViews.add(targetCombo);
		
		// Combo to select target
		ListComboView thresholdsTargetCombo = ListComboView.create(PCRTarget.class, targets,
				target);
		allSettingsViews.add(thresholdsTargetCombo);

		// Make form builder which can arrange the components
		BeanEditor settingsEditor = BeanEditor.create(hmelt);
		// Rows are target, gap, bean editor, wider gap, explanation label; the row numbers used in
		// cc below must match this spec.
		FormLayout layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, 3dlu, pref, 7dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// One CellConstraints is reused for both builders, since it just builds a fresh constraint
		// per call.
		CellConstraints cc = new CellConstraints();
		
		// Add components to the builder
		builder.addLabel(PropUtils.localisedName(HMeltAnalysisSettings.class, "target") + ":",
				cc.xy(1, 1));
		builder.add(targetCombo.getComponent(), cc.xy(3, 1));
		builder.add(settingsEditor.getComponent(), cc.xyw(1, 3, 3));
		builder.add(
				new JLabel(PropUtils.localisedName(HMeltAnalysisSettings.class, "filterSDExplanation"),
				SwingConstants.CENTER),
				cc.xyw(1, 5, 3));
		
		// Turn into a panel
		JPanel settingsPanel = builder.getPanel();
		
		// Now a panel with the areas/etc - form builder for this
		FormLayout layout2 = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, 3dlu, fill:120px:grow, 3dlu, pref");
		// The middle row grows from a 120px minimum so the peak area table takes the spare height
		// of its card.
		DefaultFormBuilder builder2 = new DefaultFormBuilder(layout2);
		
		// Add components to the builder
		builder2.addLabel(PropUtils.localisedName(HMeltAnalysisSettings.class, "target") + ":",
				cc.xy(1, 1));
		builder2.add(thresholdsTargetCombo.getComponent(), cc.xy(3, 1));
		builder2.add(scrollPane, cc.xyw(1, 3, 3));
		builder2.add(thresholdButtonsView.getComponent(), cc.xyw(1, 5, 3));
		
		// Turn into a panel
		JPanel analysisPanel = builder2.getPanel();

		// Create a list of the cards
		List<CardComponent> cards = new ArrayList<CardComponent>();
		// Card order sets the order the user sees: general settings first, then peak areas.
		cards.add(new CardComponent(settingsPanel, "Settings"));
		cards.add(new CardComponent(analysisPanel, "Peak Areas"));
		
		// Build the cards view
		CardsBuilderComponent cardsBuilder = CardsBuilder.build(cards);
		
		// Create composite view with all
		mainView = new CompositeView<>(allSettingsViews, cardsBuilder, false);
	}
		
	/**
	 * @return main view to edit settings and peak regions
	 */
	public JView getMainView() {
		return mainView;
	}
	
	/**
	 * @return the list and selection of the peak areas
	 */
	public ListAndSelectionAndValueReference<HThreshold> getThresholdsReference() {
		return thresholdsRef;
	}
	
}
