/*
 * Builds Swing views for a standards quantifier: a scatter graph of its standards and fitted line,
 * an equation label, and a choice between an efficiency view and an export button. makeView
 * derives two boolean props from the model reference, hasIEQ and hasImportedStandards. It passes
 * the model value and a checkbox prop to StandardsQuantifierSeriesCalculation, whose output
 * ScatterGraphDataSourceDefault graphs. The point hit tester and the tooltip renderer read that
 * same data source and settings. makeImportedStandardsView is a smaller variant: imported display
 * is fixed on, and there is no checkbox or tooltip. Each method returns a QuantGraphView holding
 * its list of subviews and the laid-out panel.
 */
package com.norratro.pcr.view.analysis.quantification;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.quantification.impl.EfficiencyQuantifier;
import com.norratro.pcr.analysis.quantification.impl.StandardsQuantifier;
import com.norratro.pcr.config.GeneralConfig;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.tornetro.collection.CCollection;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.impl.LabelPropView;
import org.tornetro.view.impl.OptionView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;

/**
 * Creates view for standards quantifiers
 *
 */
public class StandardsQuantifierViewFactory
{

	/**
	 * Create exporting view for {@link StandardsQuantifier}
	 * @param model what to export
	 * @return view
	 */
	public static JView makeExportStandardsView(Reference<? extends StandardsQuantifier> model)
	{
		// The composite gets no child views; it only wraps the chosen component.
		List<JView> views = new LinkedList<JView>();
		
		final JButton exp = makeExportStandardsButton(model);

		// The button is built either way; when the settings deny export, an empty JPanel takes its
		// place.
		return new CompositeView<JComponent>(
				views,
				PCR.settings().canExportStandards() ? exp : new JPanel(),
				false);
	}
	
	/**
	 * Create quant graph view
	 * @param model standards point data
	 * @param selection selected wells
	 * @param layoutProp
	 * @param wellCount
	 * @return view
	 */
	public static QuantGraphView makeView(
			final Reference<? extends StandardsQuantifier> model, 
			final Prop<? extends CCollection<Integer>> selection,
			final Prop<Layout> layoutProp,
			final Prop<Integer> wellCount)
	{
		// Every view created below is collected here and handed to QuantGraphView along with the
		// panel.
		List<View> views = new LinkedList<View>();
		
		JView equation = LabelPropView.create(model, StandardsQuantifier.EQUATION);
		views.add(equation);
		
		JView source = LabelPropView.create(model, StandardsQuantifier.SOURCE);
		views.add(source);
		
		// The same path from model to input efficiency quantifier is built twice. This Reference
		// feeds the small efficiency view, and the Prop below is what hasIEQ recalculates on.
		final Reference<EfficiencyQuantifier> ieq = Props.fromRef(
				EfficiencyQuantifier.class, 
				model).toRef(StandardsQuantifier.toInputEfficiencyQuantifier);
		
		final Prop<EfficiencyQuantifier> chasedIEQ = Props.fromRef(
				EfficiencyQuantifier.class,
				model).to(StandardsQuantifier.toInputEfficiencyQuantifier);
		
		// True exactly when the current quantifier has an input efficiency quantifier.
		final Prop<Boolean> hasIEQ = Props.calculatedBoolean(
				"hasIEQ", //$NON-NLS-1$
				Props.calculationOn(chasedIEQ).returning(new Source<Boolean>() {
					
					/** @see org.tornetro.util.Source#get() */
					@Override
					public Boolean get() throws NoInstanceAvailableException
					{
						return chasedIEQ.get() != null;
					}
				}));
		
		// Walks model, then input efficiency quantifier, then imported standards. It returns false
		// at the first null, so a missing quantifier and a missing efficiency quantifier both hide
		// the checkbox.
		final Prop<Boolean> hasImportedStandards = Props.calculatedBoolean(
				"hasImportedStandards", //$NON-NLS-1$
				Props.calculationOn(model).returning(new Source<Boolean>() {

					/** @see org.tornetro.util.Source#get() */
					@Override
					public Boolean get() throws NoInstanceAvailableException
					{
						StandardsQuantifier sq = model.value().get();
						if(sq == null)
						{
							return false;
						}
						EfficiencyQuantifier ieq = sq.inputEfficiencyQuantifier().get();
						if(ieq == null)
						{
							return false;
						}
						return ieq.importedStandardsQuantifier().get() != null;
					}
				}));
		
		// Both eqv and exp are added to the view list and also handed to the OptionView below.
		final JView eqv = EfficiencyQuantifierViewFactory.makeSmallView(ieq);
		views.add(eqv);
		
		final JView exp = makeExportStandardsView(model);
		views.add(exp);
		
		// Switches between the efficiency view and the export view on hasIEQ. The export action
		// itself also refuses to save when an input efficiency quantifier is present.
		final OptionView option = new OptionView(
				hasIEQ, 
				eqv, 
				exp);
		views.add(option);
		
		// If we have an input efficiency quantifier, 
		// will have a include imported standards checkbox 
		final Prop<Boolean> displayImportedStandards = Props.editable("displayImportedStandards", false); //$NON-NLS-1$
		// The checkbox edits displayImportedStandards, which starts false. That prop is a
		// calculation source of calcData, so toggling it reruns the series calculation.
		final BooleanPropCheckboxEditor importedStandardView = BooleanPropCheckboxEditor.create(
				displayImportedStandards, 
				Props.create("name", Messages.getString("StandardsQuantifierViewFactory.checkbox_graph_import_standards"))); //$NON-NLS-1$
		views.add(importedStandardView);
		
		// The HidingView wraps the checkbox component and follows hasImportedStandards; its
		// component, not the editor's, is placed in the layout.
		final HidingView ish = new HidingView(hasImportedStandards, true, importedStandardView.getComponent());
		views.add(ish);
		
		
		// Calculation for scatter graph series
		
		/** The scatter graph series */
		StandardsQuantifierSeriesCalculation calcData = new StandardsQuantifierSeriesCalculation(
				model.value(),
				displayImportedStandards);
		
		/** The scatter graph settings */
		final GraphSettings settings = new GraphSettings(selection);
		// The y axis uses the shared Cq label, and the nullData message is what the graph is given
		// for empty data.
		settings.xStyle().get().axisTitle().set(Messages.getString("StandardsQuantifierViewFactory.axis_log_base_10_of_quantity")); //$NON-NLS-1$
		settings.yStyle().get().axisTitle().set(PCR.CQ_STRING);
		settings.quality().set(true); // On by default
		settings.nullData().set(PCR.standardAnalysisEmptyDataMessage());

		/** The scatter graph data */
		ScatterGraphDataSourceDefault data = new ScatterGraphDataSourceDefault(settings, calcData);
		
		/** The graph view */
		final ScatterGraphView graphView = new ScatterGraphView(data, true);
		// Zoom and save both act on the same data source that the graph view draws.
		ScatterGraphActions.enableZoom(data, graphView);
		PCR.enableSave(data, graphView);
		
		// Maps each series to a well id for the tooltip. Every series built by
		// StandardsQuantifierSeriesCalculation has id -1, so this returns null for them, and only
		// a non-negative id reaches the position renderer.
		TextRenderer<ScatterData> tr = TooltipHelp.transform(
				new Transformer<ScatterData, Integer>(){

					/** @see org.tornetro.transformer.Transformer#transform(java.lang.Object) */
					@Override
					public Integer transform(ScatterData from) 
					{
						Integer id = from.id();
						
						// Checking null first keeps intValue from unboxing a null id.
						if(id == null)
						{
							return null;
						}
						else if (id.intValue() < 0)
						{
							return null;
						}
						else
						{
							return id;
						}
					}
				},
				TooltipHelp.renderer(
						Arrays.asList(new String[]{Messages.getString("StandardsQuantifierViewFactory.position")}), //$NON-NLS-1$
						new Transformer<Integer, Iterable<Object>>(){

							/** @see org.tornetro.transformer.Transformer#transform(java.lang.Object) */
							@Override
							public Iterable<Object> transform(Integer from) 
							{
								List<Object> result = new ArrayList<Object>();
								// The id is treated as a well index and turned into a position
								// name using the current layout and well count.
								result.add(PCR.positionName(from, layoutProp, wellCount));
								return result;
							}}
							));
		
		// The hit tester gets the same data source as the graph, so hits use its current transform
		// and series.
		ScatterGraphActions.enableTooltips(
				graphView, 
				new ScatterGraphPointHitTester(data),
				new ScatterGraphTooltipRenderer(tr, settings));

		views.add(graphView);
		
		// Layout
		
		JPanel graph = new JPanel(new BorderLayout());
		graph.add(graphView.getComponent());
		
		// Columns: a growing graph column, a 3dlu gap, and a preferred-width column. Rows: a
		// growing graph row, then the equation and checkbox row, then the option row.
		FormLayout formLayout = new FormLayout(
				"fill:10dlu:grow, 3dlu, pref", "fill:10dlu:grow, 0dlu, pref, 1dlu, pref"); //$NON-NLS-1$ //$NON-NLS-2$
		
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		
		CellConstraints cc = new CellConstraints();
		
		// The graph spans all three columns; the equation and the hiding checkbox share row 3, and
		// the option view spans row 5.
		builder.add(graph, cc.xyw(1, 1, 3));
		builder.add(equation.getComponent(), cc.xy(1,  3));
		builder.add(ish.getComponent(), cc.xy(3, 3));
		builder.add(option.getComponent(), cc.xyw(1, 5, 3));
		
		return new QuantGraphView(views, builder.getPanel(), false, graphView, equation);
	}

	/**
	 * Make a view for the graph of imported standards
	 * @param model
	 * @param selection
	 * @param layoutProp
	 * @param wellCount
	 * @return view
	 */
	public static QuantGraphView makeImportedStandardsView(
			Reference<? extends StandardsQuantifier> model, 
			Prop<? extends CCollection<Integer>> selection,
			Prop<Layout> layoutProp,
			Prop<Integer> wellCount)
	{
		// Same graph wiring as makeView, without the efficiency view, export option, checkbox or
		// tooltips.
		List<View> views = new LinkedList<View>();
		
		JView equation = LabelPropView.create(model, StandardsQuantifier.EQUATION);
		views.add(equation);
		
		JView source = LabelPropView.create(model, StandardsQuantifier.SOURCE);
		views.add(source);
		
		// Fixed to true, so imported series are drawn whenever the quantifier's input efficiency
		// quantifier has imported standards.
		final Prop<Boolean> displayImportedStandards = 
			Props.create("displayImportedStandards", true); //$NON-NLS-1$
		
		
		/** The scatter graph series */
		StandardsQuantifierSeriesCalculation calcData = new StandardsQuantifierSeriesCalculation(
				model.value(),
				displayImportedStandards);
		
		/** The scatter graph settings */
		final GraphSettings settings = new GraphSettings(selection);
		settings.xStyle().get().axisTitle().set(Messages.getString("StandardsQuantifierViewFactory.axis_log_base_10_of_quantity")); //$NON-NLS-1$
		settings.yStyle().get().axisTitle().set(PCR.CQ_STRING);
		settings.quality().set(true); // On by default
		settings.nullData().set(PCR.standardAnalysisEmptyDataMessage());

		/** The scatter graph data */
		ScatterGraphDataSourceDefault data = new ScatterGraphDataSourceDefault(settings, calcData);
		
		/** The graph view */
		final ScatterGraphView graphView = new ScatterGraphView(data, true);
		ScatterGraphActions.enableZoom(data, graphView);
		PCR.enableSave(data, graphView);
		
		views.add(graphView);
		
		// Layout
		
		JPanel graph = new JPanel(new BorderLayout());
		graph.add(graphView.getComponent());
		
		// Single column: the growing graph row, then the equation row.
		FormLayout formLayout = new FormLayout(
				"fill:10dlu:grow", "fill:10dlu:grow, 0dlu, pref"); //$NON-NLS-1$ //$NON-NLS-2$
		
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		
		CellConstraints cc = new CellConstraints();
		
		builder.add(graph, cc.xy(1, 1));
		builder.add(equation.getComponent(), cc.xy(1,  3));
		
		return new QuantGraphView(views, builder.getPanel(), false, graphView);
	}
	
	/**
	 * @param model standards to export
	 * @return button for exporting standards
	 */
	private static JButton makeExportStandardsButton(final Reference<? extends StandardsQuantifier> model)
	{
		// A raw list holding the one file saver for standards quantifiers.
		List saver = new LinkedList();
		saver.add(StandardsQuantifier.fileSaver());
		GeneralConfig gc = PCR.getGeneralConfig().get();
		// Save dialogs start in the configured default project directory.
		File dir = gc.pathAsFile(gc.defaultProjectDirectory().get());
		// No source is given here; the quantifier is passed explicitly to save at click time.
		final SaveAsFromSourceAction<StandardsQuantifier> saveAction = new 
			SaveAsFromSourceAction<StandardsQuantifier>(
					saver, 
					(Source<StandardsQuantifier>) null, 
					Messages.getString("StandardsQuantifierViewFactory.button_save_standards_quantifier"), null,  //$NON-NLS-1$
					Messages.getString("StandardsQuantifierViewFactory.description_save_standards_quantifier"), //$NON-NLS-1$
					-1,
					dir,
					null,
					false
			);
		
		AbstractAction a2 = new AbstractAction(
				Messages.getString("StandardsQuantifierViewFactory.button_export_standards"), //$NON-NLS-1$
				Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "document-save-as")) { //$NON-NLS-1$ //$NON-NLS-2$
			
			/** @see javax.swing.AbstractAction#actionPerformed(java.awt.event.ActionEvent) */
			@Override
			public void actionPerformed(ActionEvent ev) 
			{
				// The current quantifier is read on each click, not when the button is built. With
				// no quantifier present, the click does nothing.
				StandardsQuantifier sq = model.value().get();
				if(sq == null)
				{
					return;
				}
				// Export is refused with an information dialog whenever the quantifier has an
				// input efficiency quantifier; only quantifiers without one reach save.
				if(sq.inputEfficiencyQuantifier().get() != null)
				{
					JOptionPane.showMessageDialog(
						null, 
						Messages.getString("StandardsQuantifierViewFactory.not_enough_standards_message1") + //$NON-NLS-1$
						Messages.getString("StandardsQuantifierViewFactory.not_enough_standards_message2"), //$NON-NLS-1$
						Messages.getString("StandardsQuantifierViewFactory.cannot_export_title"), //$NON-NLS-1$
						JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					saveAction.save(sq);
				}
			}
		};
		// The button takes its label and icon from the action.
		return new JButton(a2);
	}
}
