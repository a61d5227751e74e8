/*
 * Builds the Swing settings panel for an automatic standard melt analysis by binding editors,
 * combo boxes and tables to properties that are resolved from the live settings and melt
 * references. The constructor creates each sub-view and adds it to one list, places the components
 * in three form panels, and wraps them in a card component whose tabs depend on PCR permission
 * flags. The two target combos share a single target property. The peak table and its list buttons
 * share one selection reference, which getHThresholdsReference also returns. makeListButtons
 * builds separate add and delete buttons that edit a list of manual thresholds and fall back to
 * marking automatic thresholds as excluded.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.melt.auto.std.MeltCallAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.HMeltAnalysisSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltAnalysisAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltPeakRegion;
import com.norratro.pcr.analysis.melt.auto.std.impl.UserModifiedSignedHThresholdAutoStd;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.wells.PCRTarget;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.selection.SelectionSet;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;

/**
 * Views for settings for a {@link MeltAnalysisAutoStd}
 * 
 */
public class MeltAnalysisSettingsViewsAutoStd {

	/** Main view containing all other views */
	private JView mainView;
	
	/**
	 *  Reference to the list of all thresholds, with selection.
	 */
	private ListAndSelectionAndValueReference<HThreshold> hThresholdsRef;

	/**
	 * @param settings live settings
	 * @param targets all possible targets
	 * @param autoSettings true if auto settings enabled
	 * @param allResults all results
	 * @param melt current melt analysis
	 * @param selectedIDs selected position IDs
	 */
	public MeltAnalysisSettingsViewsAutoStd(Reference<? extends HMeltAnalysisSettingsAutoStd> settings,
			Prop<CList<PCRTarget>> targets,
			Prop<Boolean> autoSettings,
			Reference<CList<MeltCallAutoStd>> allResults,
			Reference<? extends MeltAnalysisAutoStd> melt,
			Prop<SelectionSet<HierarchyID<Integer>>> selectedIDs)
	{
		// Each sub-view created below is added here, so the final CompositeView receives all of
		// them together with the card component.
		List<JView> components = new LinkedList<JView>();
		
		//Make regions for UI; only interact with user-edited regions
		Prop<CList<UserModifiedSignedHThresholdAutoStd>> thresholds = 
				PathPropBuilder.listFromRef(UserModifiedSignedHThresholdAutoStd.class, "thresholds", settings, ReadOnlyProcessor.<CList<UserModifiedSignedHThresholdAutoStd>>get())
				.to(HMeltAnalysisSettingsAutoStd.toThresholds);
		// Index into the thresholds list; the add and delete actions in makeListButtons read and
		// move it as the current selection.
		Prop<Integer> selectIndex = Props.editable("selectIndex", 0);
		
		//Target selection combo
		Prop<PCRTarget> target = PathPropBuilder.editableFromRef(PCRTarget.class, settings).to(HMeltAnalysisSettingsAutoStd.toTarget);
		
		// This combo and the manual-tab combo below are bound to the same target property, so a
		// target picked on one tab is the value the other tab shows.
		ListComboView<PCRTarget> selectTarget = ListComboView.create(PCRTarget.class, targets, target);
		components.add(selectTarget);
		
		//Target label on manual tab and combo box to select a target for manual mode
		ListComboView<PCRTarget> selectManualTarget = ListComboView.create(PCRTarget.class, targets, target);
		components.add(selectManualTarget);
		
		//Property for all threshold which the table in the UI should know about
		Prop<CList<HThreshold>> thpromp = PathPropBuilder.listFromRef(HThreshold.class, "hThresholds", settings, ReadOnlyProcessor.<CList<HThreshold>>get())
				.to(HMeltAnalysisSettingsAutoStd.toHThresholds);
		
		// Wraps the read-only hThresholds list with a selection, so the peak table and the list
		// buttons both act on the same list and the same selected row.
		hThresholdsRef =
				new ListAndSelectionAndValueReferenceDefault<HThreshold>(HThreshold.class, thpromp);
		
		//Set up table which lists all region
		BeanRowView<HThreshold> rowView = new BeanRowView<HThreshold>(new MeltPeakRegion());
		// Each row is shown through a MeltPeakRegion bean view, which sets the table columns for
		// every threshold in the list.
		SingleSelectionListTableView<HThreshold> peakTable = new SingleSelectionListTableView<HThreshold>(hThresholdsRef, rowView);
		
		components.add(peakTable);
		
		//Add "add" button
		Source<HThreshold> defaultNew = new Source<HThreshold>() {
			
			@Override
			public HThreshold get() throws NoInstanceAvailableException {
				// Every press of the add button creates a region with this same name, a 75.0 to
				// 85.0 range and 0.01 as the last value; the user edits it in the table
				// afterwards.
				return new MeltPeakRegion("Peak 1", 75.0, 85.0, 0.01);
			}
			
		};
		
		// These are the list buttons available when you have a MeltPeakRegion selected.
		JView buttonsPanel = ListButtonsViewFactory.makeView(hThresholdsRef, defaultNew);
		// Built from the same hThresholdsRef as the table, so add and delete apply to the row
		// selected in the peak table.
		components.add(buttonsPanel);

		
		//Build a table from the peak/region list
		JScrollPane peakScrollPane = new JScrollPane(peakTable.getComponent());
		// A small preferred size, which the fill:120px:grow row below can stretch, so the list
		// grows with the panel rather than forcing its height.
		peakScrollPane.setPreferredSize(new Dimension(100, 100));
		
		CellConstraints cc = new CellConstraints();
		// Rows 2 and 4 are 3dlu gaps, so content sits in rows 1, 3 and 5; row 3 is the only one
		// that grows, and it holds the peak list.
		DefaultFormBuilder manualTab = new DefaultFormBuilder(new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(), 
				"pref, " + "3dlu, " + 
		        "fill:120px:grow, " + "3dlu, " +
		        "pref"));
		//row 1 - heading label with a target combo to the right
		manualTab.addLabel(PropUtils.localisedName(HMeltAnalysisSettingsAutoStd.class, "target") + ":",  cc.xy(1,  1));
		manualTab.add(selectManualTarget.getComponent(),  cc.xy(3,  1));
		
		//row 3 - Peak list
		manualTab.add(peakScrollPane,  cc.xyw(1,  3,  3));
		
		//row 5 - add/delete peak buttons
		manualTab.add(buttonsPanel.getComponent(),  cc.xyw(1,  5,  3));
		
		JPanel manualSettings;
		manualSettings = manualTab.getPanel();

		//Add settings tab
		
		List<String> keys = new ArrayList<String>();
		// negateDerivative and sigma are always editable; the next two keys are added only when
		// the matching PCR settings allow them, which changes which fields the bean editor shows.
		keys.add("negateDerivative");
		keys.add("sigma");
		if(PCR.settings().canEditAutoMeltPeaksIndependentErrors()){
			keys.add("assumeIndependentErrors");
		}
		// Same condition as the block that adds the manual lambda editor below, so the checkbox
		// and the value field it controls appear together or not at all.
		if(PCR.pfExtensionsEnabled() || PCR.settings().enableManualLog10LambdaValue()){
			keys.add("useManualLog10LambdaValue");
		}
		
		BeanEditor cutoffEditor = BeanEditor.create(settings, keys);
		components.add(cutoffEditor);
		FormLayout autoLayout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, " + "3dlu, " + "pref, "+"3dlu, " + "pref");
		DefaultFormBuilder autoTab = new DefaultFormBuilder(autoLayout);
		autoTab.addLabel(PropUtils.localisedName(HMeltAnalysisSettingsAutoStd.class, "target") + ":",  cc.xy(1,  1));
		autoTab.add(selectTarget.getComponent(),  cc.xy(3,  1));
		autoTab.add(cutoffEditor.getComponent(), cc.xyw(1,  3,  3));
		
		//Manual Log10 lambda value editor
		if(PCR.pfExtensionsEnabled() || PCR.settings().enableManualLog10LambdaValue()){
			BeanEditor manualLog10LambaValueEditor = BeanEditor.create(settings, Arrays.asList(new String[]{"manualLog10LambdaValue"}));
			components.add(manualLog10LambaValueEditor);
			// Reads the checkbox setting straight from settings, so the HidingView updates when
			// the user ticks or clears useManualLog10LambdaValue.
			Prop<Boolean> useManualLog10LambdaValue = Props.fromRef(
					Boolean.class, settings).to(
					HMeltAnalysisSettingsAutoStd.toUseManualLog10LambdaValue);
			// The lambda value editor lives inside this HidingView and is tied to
			// useManualLog10LambdaValue; the HidingView, not the bare editor, is placed in row 5.
			HidingView manualLog10LambdaHidingView = new HidingView(useManualLog10LambdaValue, true, manualLog10LambaValueEditor.getComponent());
			components.add(manualLog10LambdaHidingView);
			autoTab.add(manualLog10LambdaHidingView.getComponent(),  cc.xyw(1,  5,  3));
		}
		JPanel autoSettingsPanel = autoTab.getPanel();
		
		
		//Table row view for melt call results
		TableRowView<MeltCallAutoStd> tView = new TableRowView<MeltCallAutoStd>() {

			@Override
			public int getColumnCount() {
				// Four result columns: lambda, sigma from the spline, estimated sigma and
				// iteration count, indexed 0 to 3 in the methods below.
				return 4;
			}

			@Override
			public boolean isEditable(MeltCallAutoStd object, int column) {
				return false;
			}

			@Override
			public Class<?> getColumnClass(int column) {
				// Columns 0 to 2 hold doubles, so they get the Double renderer set on listView
				// further down; column 3 is an Integer count.
				if(column <= 2) return Double.class;
				return Integer.class;
			}

			@Override
			public String getColumnName(int column) {
				if(column == 0) return Messages.getString("MeltAnalysisSettingsViewsAutoStd.lambda");
				else if(column == 1) return Messages.getString("MeltAnalysisSettingsViewsAutoStd.sigma_from_spline");
				else if(column == 2) return Messages.getString("MeltAnalysisSettingsViewsAutoStd.sigma_estimated");
				else return Messages.getString("MeltAnalysisSettingsViewsAutoStd.iterations");
			}

			@Override
			public Object getColumn(MeltCallAutoStd object, int column) {
				// A null row gives an empty cell. Columns 1 and 2 take the square root of the
				// stored variances, so a sigma2 of 0.04 is shown as 0.2. Any index above 3 yields
				// 0.0.
				if(object == null) return null;
				else if(column == 0) return object.lambda().get();
				else if(column == 1) return Math.sqrt(object.sigma2().get());
				else if(column == 2) return Math.sqrt(object.sigma2Min().get());
				else if(column == 3) return object.nIter().get();
				else return (double) 0;
			}

			// Every cell is reported as not editable, so this is never asked to store a value.
			@Override
			public void setColumn(MeltCallAutoStd object, int column,
					Object value) {
				//Don't allow editing selection
			}

			@Override
			public void addListener(TableRowViewListener listener) {
				//We don't fire events, so we don't have to support adding listeners
			}

			@Override
			public void removeListener(TableRowViewListener listener) {
				//We don't fire events, so we don't have to support removing listeners
			}
			@Override
			public void dispose() {
				//Don't need to do anything
			}
			
		};
			
		// Shows one row for each melt call in allResults, with the four columns defined above.
		ListTableModel<MeltCallAutoStd> resultTable = new ListTableModel<MeltCallAutoStd>(allResults, tView);
		
		//Use label row ID to specify rows
		Reference<Layout> layout = 
				PathPropBuilder.fromRef(Layout.class,  melt).via(MeltAnalysisAutoStd.toExperiment)
				.via(Experiment.toRun).toRef(Run.toLayout);
		
		// Both this and layout follow the melt, its experiment and its run, so the position table
		// below updates when the melt reference points at another experiment.
		Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, melt).via(MeltAnalysisAutoStd.toExperiment)
				.via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);
		
		// The three solver settings are edited through the melt's own settings, not through the
		// settings reference passed to the constructor.
		Prop<Integer> maxIterations = 
				PathPropBuilder.editableFromRef(Integer.class, melt).via(MeltAnalysisAutoStd.toMeltSettings)
				.to(HMeltAnalysisSettingsAutoStd.toNewtonMaxIt);
		
		Prop<Double> convergence = 
				PathPropBuilder.editableFromRef(Double.class, melt).via(MeltAnalysisAutoStd.toMeltSettings)
				.to(HMeltAnalysisSettingsAutoStd.toNewtonConvergePercent);
		
		Prop<Double> decay = 
				PathPropBuilder.editableFromRef(Double.class, melt).via(MeltAnalysisAutoStd.toMeltSettings)
				.to(HMeltAnalysisSettingsAutoStd.toAutoCorrelationDecay);
		
		// One flag passed to all three spinners and the independent-errors checkbox, so a single
		// property change reaches all four editors at once.
		Prop<Boolean> spinnersLocked = Props.create("spinnersLocked", false);
		
		NumberPropSpinnerEditor<Integer> maxIterationsSpinner = NumberPropSpinnerEditor.createInteger(maxIterations, spinnersLocked);
		components.add(maxIterationsSpinner);
		NumberPropSpinnerEditor<Double> convergenceSpinner = NumberPropSpinnerEditor.createDouble(convergence, spinnersLocked);
		components.add(convergenceSpinner);
		NumberPropSpinnerEditor<Double> decaySpinner = NumberPropSpinnerEditor.createDouble(decay, spinnersLocked);
		components.add(decaySpinner);

		
		// Builds the position-label rows from the run layout and well count; these supply the
		// leading columns of the combined table.
		ListTableModel<Position> labelTable = PCRViewUtils.buildPositionModel(
				layout, wellCount);
		
		List<TableModel> models = new LinkedList<TableModel>();
		models.add(labelTable);
		models.add(resultTable);
		
		// Places the label model's columns before the result columns, so result column 0 (lambda)
		// comes after all label columns.
		ColumnCompositeTableModel tModel = new ColumnCompositeTableModel(models);
		
		// Row selection is stored in selectedIDs, the selection property shared with the caller,
		// so selecting wells here changes that shared selection.
		MultiSelectionListTableView<Integer> listView = new MultiSelectionListTableView<Integer>(
				tModel, selectedIDs, new LambdaColumnLayout(), true);
		
		// Position cells use a plain renderer here, before the well renderers are set in the next
		// step.
		listView.setDefaultRenderer(Position.class,  new DefaultTableCellRenderer()); //Plain renderer for positions
		
		//And make sure rows use the correct renderers
		SampleDataDefaultViewFactory.setRenderersForWells(listView);
		
		// Every Double column, including both sigma columns, uses the lambda decimal format from
		// the message bundle.
		FormattedNumberListCellRenderer numRenderer = new FormattedNumberListCellRenderer(true, new DecimalFormat(Messages.getString("MeltAnalysisSettingsViewsAutoStd.lambda_decimal_format")));
		listView.setDefaultRenderer(Double.class, numRenderer);
		
		//Smoothing/g table panel
		JPanel smoothingTab = new JPanel(new BorderLayout());
		smoothingTab.add(new JScrollPane(listView.getComponent()), BorderLayout.CENTER);

		Prop<Boolean> assumeIndependentErrors = PathPropBuilder.editableFromRef(Boolean.class, melt).via(MeltAnalysisAutoStd.toMeltSettings)
				.to(HMeltAnalysisSettingsAutoStd.toAssumeIndependentErrors);
		// Bound to the melt's own assumeIndependentErrors setting, separate from the optional key
		// of the same name in the auto-tab bean editor.
		BooleanPropCheckboxEditor errorsCheckbox = BooleanPropCheckboxEditor.create(assumeIndependentErrors, Props.create("independentErrorsName", Messages.getString("MeltAnalysisSettingsViewsAutoStd.independent")), spinnersLocked);
		components.add(errorsCheckbox);
		
		// Four label and editor pairs, filled in row order: max iterations, convergence,
		// independent errors, then correlation decay.
		JPanel panel = new JPanel(new GridLayout(4,2));
		panel.add(new JLabel(Messages.getString("MeltAnalysisSettingsViewsAutoStd.max_iterations")));
		panel.add(maxIterationsSpinner.getComponent());
		panel.add(new JLabel(Messages.getString("MeltAnalysisSettingsViewsAutoStd.convergence")));
		panel.add(convergenceSpinner.getComponent());
		panel.add(new JLabel(Messages.getString("MeltAnalysisSettingsViewsAutoStd.assume_independent_errors")));
		panel.add(errorsCheckbox.getComponent());
		panel.add(new JLabel(Messages.getString("MeltAnalysisSettingsViewsAutoStd.error_correlation_length_c")));
		panel.add(decaySpinner.getComponent());
		smoothingTab.add(panel, BorderLayout.SOUTH);

		
		FormLayout manualLayout = new FormLayout(Views.getViewSystem().getStandard3ColumnDefinition(),
				"pref, " + "3dlu, " + 
		        "fill:120px:grow, " + "3dlu, " +
		        "pref");

		DefaultFormBuilder manualtab = new DefaultFormBuilder(manualLayout);
		
		//Set up tabs
		List<CardComponent> tabs = new ArrayList<CardComponent>();
		// The auto tab is always first; the peak-area tab and the smoothing tab are added only
		// when their PCR flags are set, although their views are built either way.
		tabs.add(new CardComponent(autoSettingsPanel, Messages.getString("MeltAnalysisSettingsViewsAutoStd.auto_settings")));
		//Allow toggling between the manual settings and the auto smoothing.
		if(PCR.settings().canEditAnalysisSettings()){
			tabs.add(new CardComponent(manualSettings, Messages.getString("MeltAnalysisSettingsViewsAutoStd.peak_areas")));
		}
		if(PCR.godModeEnabled()){
			tabs.add(new CardComponent(smoothingTab, Messages.getString("MeltAnalysisSettingsViewsAutoStd.smoothing")));
		}


		//Card component containing cards for auto and manual settings
		CardsBuilderComponent c = CardsBuilder.build(tabs);
		// The composite holds every view in components, including those whose tab was left out,
		// with the card component as the displayed component.
		mainView = new CompositeView<>(components, c, false);
		
	}
	
	/**
	 * @param selectIndex index of the selected threshold
	 * @param thresholdsProp manual thresholds, indexed from 0
	 * @param automaticThresholds automatic thresholds (can be null); deleting one of these
	 * excludes it instead of removing it
	 * @return view containing the add and delete buttons
	 */
	private JView makeListButtons(final Prop<Integer> selectIndex, final Prop<CList<UserModifiedSignedHThresholdAutoStd>> thresholdsProp,
			final Prop<CList<SignedHThreshold>> automaticThresholds) {
		
		// Nothing is added to this list, so the returned CompositeView holds only the button
		// panel.
		List<JView> components = new LinkedList<JView>();
		
		//Make icons for buttons
		Icon addIcon = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-add");
		Icon removeIcon = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-remove");
		
		JButton addButton = new JButton(Messages.getString("MeltAnalysisSettingsViewsAutoStd.add_button"), addIcon);
		JButton deleteButton = new JButton(Messages.getString("MeltAnalysisSettingsViewsAutoStd.delete_button"), removeIcon);
		
		addButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Creates an empty list first, so the casts and add calls below do not act on a
				// null list.
				if(thresholdsProp.get() == null){
					thresholdsProp.set(new CListDefault<UserModifiedSignedHThresholdAutoStd>());
				}
				// Covers three cases at once: no automatic list was given, its value is null, or
				// it is empty; in each a default manual threshold is appended and selected.
				if(automaticThresholds == null || automaticThresholds.get() == null ||
						automaticThresholds.get().size() <= 0 ){
					//No automatic thresholds: add a default manual threshold
					((CList<UserModifiedSignedHThresholdAutoStd>)thresholdsProp.get()).add(new UserModifiedSignedHThresholdAutoStd());
					selectIndex.set(((CList<UserModifiedSignedHThresholdAutoStd>)thresholdsProp.get()).size()-1);
				} else {
					// Both bounds stay 0.0 only until one of the branches below sets them; every
					// path assigns both.
					double minX = 0.0, maxX = 0.0;
					// With one automatic threshold, the new one is one unit wide and starts one
					// unit past its maxX; for example, a maxX of 80.0 gives 81.0 to 82.0.
					if(automaticThresholds.get().size() == 1){
						minX = automaticThresholds.get().get(0).maxX().get() + 1.0;
						maxX = automaticThresholds.get().get(0).maxX().get() + 2.0;
					}
					else{
						//find the nearest automatic threshold starting to the right of the first one's maxX
						double leftBoundary = automaticThresholds.get().get(0).maxX().get();
						// Infinity marks that no automatic threshold has yet been found starting
						// past leftBoundary.
						double rightBoundary = Double.POSITIVE_INFINITY;
						// Keeps the smallest minX strictly greater than the first threshold's
						// maxX. For example, a first maxX of 78 and minX values of 72, 84 and 90
						// give 84 as the right boundary.
						for (SignedHThreshold t : automaticThresholds.get()){
							//The new manual threshold goes between the left and right boundary
							if(t.minX().get() < rightBoundary &&
								t.minX().get() > leftBoundary){
									rightBoundary = t.minX().get();
							}
						}
						// Still infinite means no threshold starts to the right, so this falls
						// back to the same one-unit placement used for a single automatic
						// threshold.
						if(Double.isInfinite(rightBoundary)){
							//No threshold to the right: place the new one just above the first threshold's maxX
							minX = automaticThresholds.get().get(0).maxX().get() + 1.0;
							maxX = automaticThresholds.get().get(0).maxX().get() + 2.0;
						}
						else{
							// Centres the new region in the gap and spans two fifths of it; a gap
							// from 78 to 84 has centre 81 and half-length 1.2, giving 79.8 to
							// 82.2.
							double newIntervalCenter = (leftBoundary + rightBoundary)/2.0;
							double newIntervalHalfLen = ((rightBoundary - leftBoundary)/5.0);
							minX = newIntervalCenter - newIntervalHalfLen;
							maxX = newIntervalCenter + newIntervalHalfLen;
						}
					}
					((CList<UserModifiedSignedHThresholdAutoStd>)thresholdsProp.get()).
					add(new UserModifiedSignedHThresholdAutoStd(
							Messages.getString("MeltAnalysisSettingsViewsAutoStd.manual_prefix") + (((CList<UserModifiedSignedHThresholdAutoStd>)thresholdsProp.get()).size()+1),  
							minX, maxX, 0.0, SignedEnum.ZERO, -1));
					// The name above was built from size+1 counted before the add, so with two
					// manual thresholds present the new one gets suffix 3; this index now selects
					// it.
					selectIndex.set(((CList<UserModifiedSignedHThresholdAutoStd>)thresholdsProp.get()).size()-1);
				}
			}
			
		});
		
		deleteButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Does nothing when there is no manual list, not even the automatic-exclusion
				// path.
				if(thresholdsProp == null || thresholdsProp.get() == null ) return;
				else{
					//First check whether the selectIndex which we're trying to delete is the within the regions we've manually
					//defined: if it is, just delete it and reset the selectIndex

						if(((CList)thresholdsProp.get()).size() > 0 && selectIndex.get() < ((CList)thresholdsProp.get()).size()) {
							// The index is copied before removal, and the selection then goes back
							// to 0, the first remaining row or a now-empty list.
							int index = selectIndex.get();
							((CList)thresholdsProp.get()).remove(index);
							selectIndex.set(0);
						}
						else {
							//This is the case that an automatic threshold is to be excluded: this doesn't
							//remove it, we just change its sign
							Object options[] = {Messages.getString("MeltAnalysisSettingsViewsAutoStd.cancel_button"),
							Messages.getString("MeltAnalysisSettingsViewsAutoStd.exclude_button")};
							// Cancel is option 0 and Exclude is option 1, and Exclude is the
							// default choice; closing the dialog returns
							// JOptionPane.CLOSED_OPTION, which is neither.
							int n = JOptionPane.showOptionDialog(deleteButton, 
									Messages.getString("MeltAnalysisSettingsViewsAutoStd.automatic_peak_deletion_message"),
									Messages.getString("MeltAnalysisSettingsViewsAutoStd.automatic_peak_deletion_title"),
									JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
							//Second option: exclude the automatic threshold
							if(n == 1){
								// The automatic threshold stays in its list; setting its sign to
								// NEGATIVE is how it is excluded.
								automaticThresholds.get().get(selectIndex.get()).sign().set(SignedEnum.NEGATIVE);
							}
					}
						
				}
				
			}
		});
		
		JPanel panel = new JPanel(new GridLayout(1, 4, 3, 3));
		panel.add(addButton);
		panel.add(deleteButton);
		panel.setOpaque(false);
		
		
		// Two growing columns around a pref column; nextColumn skips the first, so the button
		// panel lands in the middle column and stays centred.
		FormLayout layout = new FormLayout("fill:0dlu:grow, pref, fill:0dlu:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.nextColumn();
		builder.append(panel);
		
		JPanel buttonsPanel = builder.getPanel();
		buttonsPanel.setOpaque(false);
		
		// The buttons already carry their listeners, so the composite only needs the panel itself.
		return new CompositeView<>(components, buttonsPanel, false);
	}
	
	/**
	 * Gives column widths by index in the combined position and result table; the model argument
	 * is not read, so the layout is the same whatever its column count.
	 */
	private static class LambdaColumnLayout implements ColumnLayout {

		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {

			List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
			// Column 0 gets 60 in all three width values, while columns 1 to 4 get 80 with a 0
			// lower value.
			columns.add(new ColumnInfoDefault(0, 60, 60, 60));
			columns.add(new ColumnInfoDefault(1, 80, 0, 10000));
			columns.add(new ColumnInfoDefault(2, 80, 0, 10000));
			columns.add(new ColumnInfoDefault(3, 80, 0, 10000));
			
			
			columns.add(new ColumnInfoDefault(4, 80, 0, 100));

			return columns;
		}
		
	}

	/**
	 * @return the mainView
	 */
	public JView getMainView() {
		// Assigned once at the end of the constructor; returns the composite that holds the card
		// tabs.
		return mainView;
	}

	/**
	 * @return the hThresholdsRef
	 */
	public ListAndSelectionAndValueReference<HThreshold> getHThresholdsReference() {
		// The same reference the peak table and list buttons use, so a caller that reads or
		// changes its selection sees the table's selection.
		return hThresholdsRef;
	}
	
}
