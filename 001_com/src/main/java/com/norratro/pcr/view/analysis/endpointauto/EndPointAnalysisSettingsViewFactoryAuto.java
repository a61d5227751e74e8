/*
 * Builds an editable Swing panel for the automatic endpoint analysis settings, split into three
 * cards: Targets, Cycles and Thresholds. Each editor is bound through a property path either into
 * the settings reference or into the analysis reference. Every editor view, and the cycle graph
 * made by makeSelectionGraph, is collected into one list that is handed to the CompositeView
 * wrapping the cards. makeSelectionGraph therefore has to add its graph to the list before that
 * CompositeView is built. The graph marks the cycles chosen by the early-cycle and endpoint-cycle
 * counts on a drawing of the experiment's profile.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisSettingsAuto;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.view.profile.AcquisitionPainter;
import com.norratro.pcr.view.profile.ProfileToSeriesCalculation;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.wells.PCRTarget;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.graph.threshold.AngleThreshold;
import org.tornetro.graph.threshold.RadiusThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;

/**
 * View factory for composite view of endpoint analysis settings
 * 
 */
public class EndPointAnalysisSettingsViewFactoryAuto {
	
	/**
	 * One shared editable factory makes the views for the properties of the threshold objects in
	 * every call.
	 */
	private static final PropViewFactory VIEW_FACTORY = new PropViewFactoryEditable();

	/**
	 * @param set reference to the settings to edit
	 * @param targets available targets
	 * @param auto reference to the analysis
	 * @return view
	 */
	public static JView makeView(Reference<? extends EndpointAnalysisSettingsAuto> set, Prop<CList<PCRTarget>> targets, Reference<? extends EndpointAnalysisAuto> auto) {

		// The CompositeView at the end receives exactly the views gathered here, so every new
		// editor must also be added to this list.
		List<View> views = new LinkedList<View>();

		// Target1
		Prop<PCRTarget> target1 = PathPropBuilder.editableFromRef(PCRTarget.class, set).to(EndpointAnalysisSettingsAuto.toTarget1);
		// The combo lists the shared targets property and writes the chosen target back into
		// target1 of the settings; target2 below reads the same list.
		ListComboView target1View = ListComboView.create(PCRTarget.class, targets, target1);
		
		// Target2
		Prop<PCRTarget> target2 = PathPropBuilder.editableFromRef(PCRTarget.class, set).to(EndpointAnalysisSettingsAuto.toTarget2);
		ListComboView target2View = ListComboView.create(PCRTarget.class, targets, target2);
		
		// Mins and max
		Reference<AngleThreshold> minAngle = PathPropBuilder.fromRef(AngleThreshold.class, set).toRef(EndpointAnalysisSettingsAuto.toMinAngle);
		Reference<AngleThreshold> maxAngle = PathPropBuilder.fromRef(AngleThreshold.class, set).toRef(EndpointAnalysisSettingsAuto.toMaxAngle);
		Reference<RadiusThreshold> minRadius = PathPropBuilder.fromRef(RadiusThreshold.class, set).toRef(EndpointAnalysisSettingsAuto.toMinRadius);
		
		// These three integers are edited directly on the settings reference, while the graph
		// reads the same fields through the analysis reference.
		Prop<Integer> earlyCycleStartProp = Props.editableFromRef(Integer.class, set).to(EndpointAnalysisSettingsAuto.toEarlyCycleStart);
		Prop<Integer> earlyCycleCountProp = Props.editableFromRef(Integer.class, set).to(EndpointAnalysisSettingsAuto.toEarlyCycleCount);
		Prop<Integer> endpointCycleCountProp = Props.editableFromRef(Integer.class, set).to(EndpointAnalysisSettingsAuto.toEndpointCycleCount);
		
		JView minAngleView = VIEW_FACTORY.viewFor(minAngle, AngleThreshold.ANGLE_IN_DEGREES);
		views.add(minAngleView);
		JView maxAngleView = VIEW_FACTORY.viewFor(maxAngle, AngleThreshold.ANGLE_IN_DEGREES);
		views.add(maxAngleView);
		JView minRadiusView = VIEW_FACTORY.viewFor(minRadius, RadiusThreshold.RADIUS);
		views.add(minRadiusView);
		
		// The start value is used as a zero-based cycle index by the graph selection (start + i),
		// and this spinner is the one-based display variant.
		JView earlyCycleStartView = NumberPropSpinnerEditor.createOneBasedDisplayInteger(earlyCycleStartProp, null);
		views.add(earlyCycleStartView);
		
		JView earlyCycleCountView = NumberPropSpinnerEditor.createInteger(earlyCycleCountProp, null);
		views.add(earlyCycleCountView);

		JView endpointCycleCountView = NumberPropSpinnerEditor.createInteger(endpointCycleCountProp, null);
		views.add(endpointCycleCountView);
		
		// Tab 1: Just the targets
		FormLayout layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(), "pref, 3dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "target1") + ":");
		builder.append(target1View.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "target2") + ":");
		builder.append(target2View.getComponent());
		builder.nextRow();
		JPanel targetsPanel = builder.getPanel();
		
		
		// Thresholds
		Prop<Boolean> useDefaultThresholds = Props.editableFromRef(Boolean.class, set).to(EndpointAnalysisSettingsAuto.toUseDefaultThresholds);
		// The checkbox edits useDefaultThresholds and takes its label from a separate localised
		// name property.
		BooleanPropCheckboxEditor useDefaultThresholdsView = BooleanPropCheckboxEditor.create(
				useDefaultThresholds, Props.create("useDefault", PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "useDefault")));
		views.add(useDefaultThresholdsView);
		
		layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(), "pref, 3dlu, pref, 3dlu, pref");
		builder = new DefaultFormBuilder(layout);
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "minAngle") + ":");
		builder.append(minAngleView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "maxAngle") + ":");
		builder.append(maxAngleView.getComponent());
		builder.nextRow();
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "minRadius") + ":");
		builder.append(minRadiusView.getComponent());
		builder.nextRow();
		JPanel hiddenThresholdsPanel = builder.getPanel();
		// The threshold editors are not placed in a form directly; this wrapper switches the panel
		// with useDefaultThresholds against the value false.
		HidingView thresholdsView = new HidingView(useDefaultThresholds, false, hiddenThresholdsPanel);
		views.add(thresholdsView);

		
		// Cluster presence specifications
		Prop<ClusterPresenceSpecification> expectedClusters = 
				PathPropBuilder.editableFromRef(ClusterPresenceSpecification.class, set).to(EndpointAnalysisSettingsAuto.toExpectedClusters);
		// The default specification is read from the analysis, not from the settings, so it
		// reflects what the analysis reports as its automatic choice.
		Prop<ClusterPresenceSpecification> defaultClusterPrensenceSpecification = 
				PathPropBuilder.editableFromRef(ClusterPresenceSpecification.class, auto).to(EndpointAnalysisAuto.toAutoExpectedClusters);
		
		final List<ClusterPresenceSpecification> allOptions = ClusterPresenceSpecification.allOptions();
		
		// The option list is recalculated whenever the default changes: the default comes first,
		// then every fixed option; with three fixed options the combo shows four entries, and the
		// default may appear twice.
		Prop<List<ClusterPresenceSpecification>> clusterOptions = 
				Props.calculatedListOn(ClusterPresenceSpecification.class,
						"clusterPrensenceSpecificationList", defaultClusterPrensenceSpecification).
				returning(new Source<List<ClusterPresenceSpecification>>(){
					@Override
					public List<ClusterPresenceSpecification> get() throws NoInstanceAvailableException {
						// The capacity of allOptions.size() + 1 leaves room for the prepended
						// default.
						List<ClusterPresenceSpecification> options = new ArrayList<ClusterPresenceSpecification>(allOptions.size() + 1);
						options.add(defaultClusterPrensenceSpecification.get());
						options.addAll(allOptions);
						return options;
					}
		});
		
		ListComboView templateView = ListComboView.create(ClusterPresenceSpecification.class, clusterOptions, expectedClusters);
		views.add(templateView);
		
		// The 0dlu gap puts the checkbox directly above the threshold panel it controls.
		layout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(), "pref, 3dlu, pref, 0dlu, pref");
		builder = new DefaultFormBuilder(layout);
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "expectedClusters") + ":");
		builder.append(templateView.getComponent());
		builder.nextRow();
		// An empty label cell pushes the checkbox into the value column.
		builder.append("");
		builder.append(useDefaultThresholdsView.getComponent());
		builder.nextRow();
		// The hiding view spans three columns, covering the label, gap and value columns.
		builder.append(thresholdsView.getComponent(), 3);
		builder.nextRow();
		JPanel clusterPanel = builder.getPanel();
		
		
		// Early cycles
		layout = new FormLayout("right:pref:grow, $lcgap, 100px", "pref, 3dlu, pref, 3dlu, pref");
		builder = new DefaultFormBuilder(layout);
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "earlyCycleStart") + ":");
		builder.append(earlyCycleStartView.getComponent());
		builder.nextRow();
		
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "earlyCycleCount") + ":");
		builder.append(earlyCycleCountView.getComponent());
		builder.nextRow();
		
		builder.append(PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "endpointCycleCount") + ":");
		builder.append(endpointCycleCountView.getComponent());
		builder.nextRow();


		JPanel cyclesPanel = builder.getPanel();
		
		JPanel cyclesPanelContainer = new JPanel(new BorderLayout());
		cyclesPanelContainer.add(cyclesPanel, BorderLayout.NORTH);
		// The graph fills the centre and takes the space left after the spinner form; the same
		// call adds the graph's view to the views list.
		cyclesPanelContainer.add(makeSelectionGraph(auto, views), BorderLayout.CENTER);
		cyclesPanelContainer.add(new JLabel("This graph shows the used cycles.", SwingConstants.CENTER), BorderLayout.SOUTH);
		
		// Cards
		List<CardComponent> cards = new ArrayList<CardComponent>();
		cards.add(new CardComponent(targetsPanel, "Targets"));
		cards.add(new CardComponent(cyclesPanelContainer, "Cycles"));
		cards.add(new CardComponent(clusterPanel, "Thresholds"));
		
		// The cards are built in list order, so Targets comes first, then Cycles, then Thresholds.
		CardsBuilderComponent c = CardsBuilder.build(cards);
		
		JView cardsView = new CompositeView<JComponent>(views, c, false);
		
		return cardsView;
	}

	/**
	 * Draws the experiment profile as a scatter graph, with the selected cycles taken from the
	 * analysis's endpoint settings, and adds the graph view to the caller's list.
	 */
	private static JComponent makeSelectionGraph(Reference<? extends EndpointAnalysisAuto> auto, List<View> views) {
		// Cycle count and start
		Prop<Integer> earlyCycleStart =
				Props.editableFromRef(Integer.class, auto).via(EndpointAnalysisAuto.toEndpointSettings).to(EndpointAnalysisSettingsAuto.toEarlyCycleStart);
		Prop<Integer> earlyCycleCount =
				Props.editableFromRef(Integer.class, auto).via(EndpointAnalysisAuto.toEndpointSettings).to(EndpointAnalysisSettingsAuto.toEarlyCycleCount);
		Prop<Integer> endpointCycleCount =
				Props.editableFromRef(Integer.class, auto).via(EndpointAnalysisAuto.toEndpointSettings).to(EndpointAnalysisSettingsAuto.toEndpointCycleCount);
		Reference<Experiment> experimentRef = PathPropBuilder.fromRef(Experiment.class, auto).toRef(EndpointAnalysisAuto.toExperiment);

		Prop<Profile> profile = Props.fromRef(Profile.class, experimentRef).to(Experiment.toProfile);
		// Only CYCLE phases are drawn; their selection index is the cycle number, and any other
		// phase returns -1 so it never matches a selected index.
		Prop<AcquisitionPainter> painter = Props.create(AcquisitionPainter.class, "painter", new AcquisitionPainter() {
			@Override
			public boolean shouldDraw(int chamberIndex, PhaseType type, int cycle) {
				return PhaseType.CYCLE.equals(type);
			}

			@Override
			public int selectionIndex(int chamberIndex, PhaseType type, int cycle) {
				if (PhaseType.CYCLE.equals(type)) {
					return cycle;
				}

				return -1;
			}
		});

		// Recalculated when the profile changes: the usable cycle count is the smallest sum of
		// CYCLE phase counts over the unique constant profiles; with sums of 40 and 35 it is 35.
		Prop<Integer> totalSize = Props.calculatedInteger("totalSize", new Calculation<Integer>() {
			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.add(profile);
				return changeables;
			}

			@Override
			public Integer calculate() {
				// Starting at Integer.MAX_VALUE lets the first profile's sum replace it through
				// Math.min.
				int total = Integer.MAX_VALUE;
				for (Profile unique : profile.get().getUniqueConstantProfiles()) {
					int totalCycles = 0;
					for (Phase p : unique.phases().get()) {
						if (PhaseType.CYCLE.equals(p.phaseType())) {
							totalCycles += p.cycleCount().get();
						}
					}

					total = Math.min(total, totalCycles);
				}
				
				return total;
			}
		});

		// The set is rebuilt whenever start, counts or totalSize change; start 2, early count 3,
		// endpoint count 2 and totalSize 40 give {2, 3, 4, 38, 39}, and overlapping ranges
		// collapse because it is a set.
		Prop<CSet<Integer>> selection = Props.calculated(CSet.class, "selection", new Calculation<CSet<Integer>>() {
			@Override
			public Set<? extends Changeable> getSources() {
				Set<Changeable> changeables = new HashSet<Changeable>();
				changeables.add(earlyCycleStart);
				changeables.add(earlyCycleCount);
				changeables.add(endpointCycleCount);
				changeables.add(totalSize);
				return changeables;
			}

			@Override
			public CSet<Integer> calculate() {
				CSet<Integer> indices = new CSetDefault<Integer>();
				for (int i = 0; i < earlyCycleCount.get(); i++) {
					indices.add(earlyCycleStart.get() + i);
				}
				
				for (int i = 0; i < endpointCycleCount.get(); i++) {
					// Endpoint cycles count back from the last usable index, totalSize - 1.
					indices.add(totalSize.get() - 1 - i);
				}
				
				return indices;
			}
		});
	
		ProfileToSeriesCalculation calc = 
				new ProfileToSeriesCalculation(experimentRef.value(), painter,
						new BasicStroke(6f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND), 
						new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND),
						Color.gray);
		
		// Passing the calculated selection to the graph settings makes the highlighted cycles
		// follow the spinners.
		GraphSettings settings = new GraphSettings(new Insets(5, 1, 1, 1), selection);
		// A fixed 0 to 105 vertical range is requested for auto-zoom instead of fitting the data.
		settings.yAxis().get().setRequiredLimits(0.0, 105.0);
		settings.yAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		
		// Titles, tick labels and tick marks are hidden on both axes, so only the profile shape
		// and the highlighted cycles show.
		settings.xStyle().get().axisTitle().set("");
		settings.yStyle().get().axisTitle().set("");
		
		settings.xStyle().get().majorTickStyle().get().labelVisible().set(false);
		settings.xStyle().get().minorTickStyle().get().labelVisible().set(false);
		
		settings.yStyle().get().majorTickStyle().get().labelVisible().set(false);
		settings.yStyle().get().minorTickStyle().get().labelVisible().set(false);
		
		settings.xStyle().get().majorTickStyle().get().ticksVisible().set(false);
		settings.xStyle().get().minorTickStyle().get().ticksVisible().set(false);
		
		settings.yStyle().get().majorTickStyle().get().ticksVisible().set(false);
		settings.yStyle().get().minorTickStyle().get().ticksVisible().set(false);
		
		// Padding at the high end of x keeps the last cycle clear of the right edge.
		settings.xAxis().get().paddingMax().set(0.02);
		
		ScatterGraphDataSourceDefault sgdsd = new ScatterGraphDataSourceDefault(settings, calc);
		ScatterGraphView sgv = new ScatterGraphView(sgdsd, true);
		
		// Zoom acts on both the data source and the view; the view is then added to the caller's
		// list so the composite includes it.
		ScatterGraphActions.enableZoom(sgdsd, sgv);
		views.add(sgv);
		
		return sgv.getComponent();
	}
	
	
}
