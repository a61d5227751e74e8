/*
 * Builds Swing views, laid out with JGoodies FormLayout, for an efficiency quantifier whose
 * efficiency is either set directly or taken from an imported standards quantifier. makeView and
 * makeSmallView each compute a boolean property from whether an imported standards quantifier is
 * present. They feed it to an OptionView, which switches between an imported-standards view and a
 * direct-efficiency view. Changes flow back through the shared Reference: the import button sets
 * the imported standards quantifier and the remove buttons set it to null, which flips the boolean
 * and so the shown view. Flags from PCR.settings() decide which controls are placed at all.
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

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.tornetro.collection.CCollection;
import org.tornetro.io.view.OpenToTargetAction;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.impl.OptionView;

/**
 * Views for {@link EfficiencyQuantifier}
 */
public class EfficiencyQuantifierViewFactory {

	/**
	 * Small list-remove icon shared by the remove buttons in both imported-standards views.
	 */
	private static final Icon REMOVE_ICON = Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-remove");
	
	/**
	 * Column spec for every three-column layout here: a growing first column, a 3dlu gap, then a
	 * fixed 190px column that holds the import or remove button when one is added.
	 */
	private static final String DEFAULT_3_COLUMN = "fill:10dlu:grow, 3dlu, 190px";
	
	/** 
	 * An icon which demonstrates how a scatter plot for imported standards will appear 
	 * within a graph.
	 */
	public static final Icon IMPORTED_LEGEND_ICON = new ImageIcon(
			EfficiencyQuantifierViewFactory.class.getResource("imported-stds-legend.png"));
	
	/**
	 * Legend icon for internal standards
	 */
	public static final Icon INTERNAL_LEGEND_ICON = new ImageIcon(
			EfficiencyQuantifierViewFactory.class.getResource("internal-stds-legend.png"));
		
	/**
	 * Create a view for an efficiency quantifier
	 *  
	 * @param efficiencyQuantifier
	 * @param wellsSelectedPCRTarget
	 * @param wellLayout
	 * @param redrawRequestIndex
	 * @return
	 */
	public static QuantGraphView makeView(
			final Reference<? extends EfficiencyQuantifier> efficiencyQuantifier,
			Prop<? extends CCollection<Integer>> wellsSelectedPCRTarget,
			Prop<Layout> wellLayout, Prop<Integer> redrawRequestIndex) {
		
		//Make components, sub view sources etc
		List<View> views = new LinkedList<View>();
		
		// Both alternatives are built up front and registered in views, together with the
		// OptionView that displays one of them at a time.
		JView directEfficiencyView = makeDirectEfficiencyView(efficiencyQuantifier, wellsSelectedPCRTarget);
		views.add(directEfficiencyView);
		
		// isq is derived from efficiencyQuantifier through the toImportedStandardsQuantifier
		// mapping, and hasStandardsQuantifier below is calculated on its value().
		final Reference<StandardsQuantifier> isq = 
				Props.fromRef(StandardsQuantifier.class, efficiencyQuantifier).
					toRef(EfficiencyQuantifier.toImportedStandardsQuantifier);
		QuantGraphView importedStandardsView = makeDirectImportedStandardsView(
				efficiencyQuantifier,
				wellsSelectedPCRTarget,
				wellLayout,
				redrawRequestIndex);
		views.add(importedStandardsView);
		
		//We need a property that tells whether an imported standards quantifier is present
		Prop<Boolean> hasStandardsQuantifier = 
				Props.calculatedBoolean("hasStandardsQuantifier", 
						Props.calculationOn(isq.value()).
						returning(new Source<Boolean>(){
							public Boolean get()
									throws NoInstanceAvailableException {
								// True exactly when an imported standards quantifier is present;
								// this flag drives both the OptionView and whether
								// OptionQuantGraphView.getGraph returns a graph.
								return isq.value().get() != null;
							}
						}));
		
		//If the quantifier is present then we should show the imported standards view, 
		//if it is absent then we should show the direct efficiency view
		OptionView optionView = 
			new OptionView(hasStandardsQuantifier, importedStandardsView, directEfficiencyView);
		views.add(optionView);
		
		
		//Make the main component
		FormLayout formLayout = new FormLayout(
				"fill:10dlu:grow",
				"fill:10dlu:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		CellConstraints cc = new CellConstraints();
		
		// A single growing cell holds the OptionView component, so whichever subview it shows
		// fills the whole panel.
		builder.add(optionView.getComponent(), cc.xy(1, 1));
		
		// The imported standards graph is passed in unconditionally, but
		// OptionQuantGraphView.getGraph only returns it while hasStandardsQuantifier is true and
		// returns null otherwise.
		return new OptionQuantGraphView(
				views, 
				builder.getPanel(), 
				false, 
				hasStandardsQuantifier, 
				importedStandardsView.getGraph(),
				efficiencyQuantifier);
	}	
	
	/**
	 * Make a JView for setting the efficiency directly.
	 * 
	 * @param efficiencyQuantifier
	 * @param wellsSelectedPCRTarget
	 * @return
	 */
	public static JView makeDirectEfficiencyView(
			final Reference<? extends EfficiencyQuantifier> efficiencyQuantifier,
			Prop<? extends CCollection<Integer>> wellsSelectedPCRTarget) {
		
		// The decimal pattern comes from the message bundle rather than from code, so the
		// displayed precision is set there.
		final DecimalFormat df = new DecimalFormat(Messages.getString(
				"EfficiencyQuantifierViewFactory.efficiency_decimal_format"));
		
		List<JView> subViews = new LinkedList<JView>();		
		
		// Editor view of the quantifier, placed only when canSetEfficiency is true; otherwise the
		// read-only efficiency label takes its cell.
		JView configView = 
			BeanEditor.create(efficiencyQuantifier);
		subViews.add(configView);
		
		
		// The import button is always built but is only placed in the layout when
		// canImportStandards is true.
		JButton importButton = makeImportStandardsButton(efficiencyQuantifier);

		Prop<String> efficiencyText = 
				Props.calculated(String.class, "efficiencyString", efficiencyQuantifier
				).returning(
						new Source<String>(){

							public String get()
									throws NoInstanceAvailableException {
								Double efficiency = null;
								// A null anywhere in the chain (no quantifier, or no efficiency
								// value) raises NullPointerException, which is swallowed so
								// efficiency stays null. The label then shows the title alone
								// instead of the title followed by the formatted number.
								try {
									efficiency = efficiencyQuantifier.value().get().efficiency().get();
								}
								catch (NullPointerException e) {
								}
								return 
										Messages.getString(
												"EfficiencyQuantifierViewFactory.efficiency_title") + 
										(efficiency != null ? df.format(efficiency) : "");
							}
						}
				);
		LabelView efficiencyLabel = new LabelView(efficiencyText);
		efficiencyLabel.getComponent().setOpaque(false);
		efficiencyLabel.getComponent().setHorizontalAlignment(SwingConstants.CENTER);
		subViews.add(efficiencyLabel);
		
		//Create main view
		FormLayout formLayout = 
				new FormLayout(DEFAULT_3_COLUMN, 
						PCR.settings().canImportStandards() ?
							"fill:pref:grow, 3dlu, pref" :
							"fill:pref:grow");
		// The row spec adds a gap row and a third row only when imports are allowed, matching the
		// row-3 components added below. Both canImportStandards checks must agree or the builder
		// would address a row that does not exist.
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		CellConstraints cc = new CellConstraints();
		
		// Only one of the editor and the label occupies row 1, spanning all three columns; both
		// stay in subViews either way.
		if (PCR.settings().canSetEfficiency()) {
			builder.add(configView.getComponent(), cc.xyw(1, 1, 3));			
		}
		else {
			builder.add(efficiencyLabel.getComponent(), cc.xyw(1, 1, 3));
		}
		// Row 3 holds an explanatory label in the growing column and the import button in the
		// fixed 190px column.
		if (PCR.settings().canImportStandards()) {
			builder.add(new JLabel(
					Messages.getString(
							"EfficiencyQuantifierViewFactory.efficiency_can_be_set_from_imported_standards")), 
					cc.xy(1, 3));				
			builder.add(importButton, cc.xy(3, 3));				
		}
		
		return new CompositeView<>(subViews, builder.getPanel(), false);		
	}
	
	/**
	 * Make a JView for the imported standards quantifier.
	 * @param efficiencyQuantifier
	 * @param wellsSelectedPCRTarget
	 * @param wellLayout
	 * @param redrawRequestIndex 
	 * @return
	 */
	public static QuantGraphView makeDirectImportedStandardsView(
			final Reference<? extends EfficiencyQuantifier> efficiencyQuantifier,
			Prop<? extends CCollection<Integer>> wellsSelectedPCRTarget,
			Prop<Layout> wellLayout, Prop<Integer> redrawRequestIndex) {
		
		List<View> views = new LinkedList<View>();
		
		// Same derivation as in makeView; the standards view is built on this derived reference
		// rather than on the efficiency quantifier itself.
		final Reference<StandardsQuantifier> isq = 
				Props.fromRef(StandardsQuantifier.class, efficiencyQuantifier).
					toRef(EfficiencyQuantifier.toImportedStandardsQuantifier);
		QuantGraphView standardsQuantifierView = StandardsQuantifierViewFactory.makeImportedStandardsView(
				isq,
				wellsSelectedPCRTarget,
				wellLayout,
				redrawRequestIndex);
		views.add(standardsQuantifierView);
		
		AbstractAction removeAction = new AbstractAction(
				Messages.getString(
						"EfficiencyQuantifierViewFactory.remove_imported_standards"),				
				REMOVE_ICON) {
			
			public void actionPerformed(ActionEvent e) {
				// Clearing the imported standards quantifier makes the presence flag false, which
				// switches makeView's OptionView back to the direct efficiency view. Requires the
				// reference to hold a quantifier when the button is clicked.
				efficiencyQuantifier.value().get().importedStandardsQuantifier().set(null);
			}

		};
		final JButton removeButton = new JButton(removeAction);
		
		FormLayout formLayout = new FormLayout(
				DEFAULT_3_COLUMN,
				"fill:pref:grow, 3dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		CellConstraints cc = new CellConstraints();
		
		// The standards view spans all three columns of row 1; row 3 carries the explanatory label
		// and, only if removal is allowed, the remove button.
		builder.add(standardsQuantifierView.getComponent(), cc.xyw(1, 1, 3));				
		
		builder.add(new JLabel(
				Messages.getString(
						"EfficiencyQuantifierViewFactory.efficiency_is_set_from_imported_standards")), 
				cc.xy(1, 3));				
		
		if (PCR.settings().canRemoveImportedStandards()) {
			builder.add(removeButton, cc.xy(3, 3));							
		}
				
		// The standards view's graph is exposed so callers can reuse it, as makeView does for
		// OptionQuantGraphView.
		return new QuantGraphView(views, builder.getPanel(), 
				false, standardsQuantifierView.getGraph());		
	}

	/**
	 * Make a button that imports a standards quantifier into an EfficiencyQuantifier.
	 * @param efficiencyQuantifier
	 * @return
	 */
	private static JButton makeImportStandardsButton(
			final Reference<? extends EfficiencyQuantifier> efficiencyQuantifier) {
		
		// StandardsQuantifier.fileLoader() is the only import handler, so only that loader's
		// format can be opened; the list is raw, so its element type is not checked at compile
		// time.
		List importHandlers = new LinkedList<>();
		importHandlers.add(StandardsQuantifier.fileLoader());
		
		Target<StandardsQuantifier> importTarget = 
				new Target<StandardsQuantifier>(){

					// A loaded quantifier is dropped without notice if the reference holds no
					// EfficiencyQuantifier at that moment. Otherwise setting it flips the presence
					// flag, so makeView and makeSmallView switch to their imported-standards view.
					public void put(StandardsQuantifier quantifier) {
						EfficiencyQuantifier q = efficiencyQuantifier.value().get();
						if (q != null) {
							q.importedStandardsQuantifier().set(quantifier);
						}
					}					
				};
		
		// The start directory is read from the general config once, when the button is built, not
		// on each click.
		GeneralConfig config = PCR.getGeneralConfig().get();
		File startDir = config.pathAsFile(config.defaultProjectDirectory().get());
		
		final OpenToTargetAction<StandardsQuantifier> openAction = 
				new OpenToTargetAction<StandardsQuantifier>(
				importHandlers, importTarget, 
				Messages.getString(
					"EfficiencyQuantifierViewFactory.open_standards_quantifier_button"),
				null, 
				Messages.getString(
					"EfficiencyQuantifierViewFactory.open_standards_quantifier_description"),
					-1, startDir, PCR.getPathTracking());
		
		AbstractAction importAction = new AbstractAction(
				Messages.getString(
						"EfficiencyQuantifierViewFactory.import_standards_button"),
				Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "document-open")) {
			
			public void actionPerformed(ActionEvent e) {
				// The button wraps openAction in its own action so it has its own label and
				// document-open icon; the click event is not forwarded, and openAction receives
				// null.
				openAction.actionPerformed(null);
			}

		};
		final JButton importButton = new JButton(importAction);
		return importButton;
	}

	/**
	 * Return an "importableValueView" which is designed to look like the "importedValueView" 
	 * used by StandardsQuantifier, but with an additional button for clearing
	 * the standards information.
	 * @param efficiencyQuantifier
	 * @return
	 */
	public static JView makeSmallImportedStandardsView(
			final Reference<EfficiencyQuantifier> efficiencyQuantifier) {

		List<JView> views = new LinkedList<JView>();
		
		// Unlike the larger views this uses to() rather than toRef(), giving a Prop whose get() is
		// read directly in the text calculation below.
		final Prop<StandardsQuantifier> isqProp = 
				Props.fromRef(StandardsQuantifier.class, efficiencyQuantifier).
					to(EfficiencyQuantifier.toImportedStandardsQuantifier);
		Prop<String> standardsQuantifierText = Props.calculatedString("text", 
				Props.calculationOn(isqProp).
				returning(new Source<String>(){
					public String get() throws NoInstanceAvailableException {
						StandardsQuantifier isq = isqProp.get();
						// With a quantifier present the text splices its R-squared, formatted by
						// format4dp, and its RMS error, formatted by format3dp, between two
						// message fragments. Without one, a fixed no-standards message is shown.
						if (isq != null) {
							
							return 
								Messages.getString(
									"EfficiencyQuantifierViewFactory.imported_standards_and_stats_message1") + 
								StandardsQuantifier.format4dp(isq.rSquared().get()) + 
								Messages.getString(
									"EfficiencyQuantifierViewFactory.imported_standards_and_stats_message2") + 
								StandardsQuantifier.format3dp(isq.rmsError().get());						
						}
						else {
							return 
									Messages.getString(
										"EfficiencyQuantifierViewFactory.no_imported_standards_message");	
						}
					}				
				}));
		
		// This renderer accepts any item, always shows the imported-standards legend icon and uses
		// the item's toString as its HTML.
		LabelView standardsQuantifierView = new LabelView(
				standardsQuantifierText, new IconAndHTMLRenderer() {						
					public Icon getIcon(Object item) {
						return 
							IMPORTED_LEGEND_ICON;							
					}						
					public String getHTML(Object item) {
						return item.toString();
					}
					
					public boolean canRender(Object item) {
						return true;
					}
				});
		views.add(standardsQuantifierView);
			
		AbstractAction removeAction = new AbstractAction(
				Messages.getString(
						"EfficiencyQuantifierViewFactory.remove_imported_standards"),				
				REMOVE_ICON) {
			
			public void actionPerformed(ActionEvent e) {
				// As in the larger view, this requires the reference to hold a quantifier when the
				// button is clicked; clearing it switches makeSmallView to the small efficiency
				// view.
				efficiencyQuantifier.value().get().importedStandardsQuantifier().set(null);
			}

		};
		final JButton removeButton = new JButton(removeAction);
		
		FormLayout formLayout = new FormLayout(
				DEFAULT_3_COLUMN,
				"pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		CellConstraints cc = new CellConstraints();
		
		// The label sits in the growing column and the optional remove button in the fixed column,
		// in one pref-height row. This gives the same shape as makeSmallEfficiencyView, so
		// switching between the two does not shift the layout.
		builder.add(standardsQuantifierView.getComponent(), cc.xy(1, 1));
		if (PCR.settings().canRemoveImportedStandards()) {
			builder.add(removeButton, cc.xy(3, 1));
		}

		return new CompositeView<>(views, builder.getPanel(), false);
	}

	/**
	 * Return a direct efficiency view which is similar to importedValueView but with
	 * a text box on the right.
	 * @param efficiencyQuantifier
	 * @return
	 */
	public static JView makeSmallEfficiencyView(
			final Reference<EfficiencyQuantifier> efficiencyQuantifier) {

		List<JView> views = new LinkedList<JView>();
		
		JView focusView = 			
			BeanEditor.create(efficiencyQuantifier, "right:pref, 3dlu, fill:10dlu:grow");
		views.add(focusView);
		
		JButton importButton = makeImportStandardsButton(efficiencyQuantifier);
		
		FormLayout formLayout = new FormLayout(
				DEFAULT_3_COLUMN,
				"pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		CellConstraints cc = new CellConstraints();
		
		// Either cell may stay empty; with neither setting enabled the row is blank, but the view
		// is still returned.
		if (PCR.settings().canSetEfficiency()) {
			builder.add(focusView.getComponent(), cc.xy(1, 1));			
		}
		if (PCR.settings().canImportStandards()) {
			builder.add(importButton, cc.xy(3, 1));				
		}
		
		return new CompositeView<>(views, builder.getPanel(), false);
	}

	/**
	 * Make a simple view for an efficiency quantifier.
	 * @param efficiencyQuantifier
	 * @return
	 */
	public static JView makeSmallView(final Reference<EfficiencyQuantifier> efficiencyQuantifier) {
		
		List<JView> subViews = new LinkedList<JView>();		
		
		//We need a property that tells whether an imported standards quantifier is present
		Prop<Boolean> hasImportedStandardsQ = 
				Props.calculatedBoolean("hasStandards", 
						Props.calculationOn(efficiencyQuantifier).
							returning(new Source<Boolean>() {
								// The check reads the quantifier from the reference directly and
								// is calculated on the reference itself. A null quantifier counts
								// as having no standards, so the small efficiency view is chosen.
								public Boolean get() throws NoInstanceAvailableException {
									EfficiencyQuantifier q = efficiencyQuantifier.value().get();
									return q == null ? 
										false : q.importedStandardsQuantifier().get() != null;
								}
							}));

		JView importedValueView = makeSmallImportedStandardsView(efficiencyQuantifier);
		subViews.add(importedValueView);
		
		JView smallDirectEfficiencyView = makeSmallEfficiencyView(efficiencyQuantifier);
		subViews.add(smallDirectEfficiencyView);
		
		// The argument order matches makeView: the imported view is shown when the flag is true,
		// the efficiency view when it is false.
		OptionView optionView = new OptionView(
				hasImportedStandardsQ, 
				importedValueView, 
				smallDirectEfficiencyView);
		subViews.add(optionView);
				
		FormLayout formLayout = new FormLayout(
				"fill:10dlu:grow",
				"pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(formLayout);
		CellConstraints cc = new CellConstraints();
		
		builder.add(optionView.getComponent(), cc.xy(1, 1));
		
		return new CompositeView<>(subViews, builder.getPanel(), false);
	}
	
	/**
	 * QuantGraphView where graph can be turned off if no standards quantifier is present
	 *
	 */
	static class OptionQuantGraphView extends QuantGraphView {
		/**
		 * In makeView this is the same property that drives the OptionView, so the graph and the
		 * displayed subview switch together.
		 */
		Prop<Boolean> hasStandardsQuantifier;
		final Prop<Double> efficiency;
		
		public OptionQuantGraphView(List<View> views, JComponent component,
				boolean disableComponent,		
				Prop<Boolean> hasStandardsQuantifier,
				JView graph,
				Reference<? extends EfficiencyQuantifier> efficiencyQuantifier) {
			super(views, component, disableComponent, graph);
			this.hasStandardsQuantifier = hasStandardsQuantifier;
			
			// Value mapped by toEffectiveEfficiency from the current quantifier, shown as the
			// secondary view whichever option is displayed.
			efficiency = Props.fromRef(Double.class, efficiencyQuantifier).
				to(EfficiencyQuantifier.toEffectiveEfficiency);
			
			// This renderer only claims Double items and prints the title followed by the raw
			// Double string. For example 0.95 renders as the title then 0.95, with no rounding by
			// the bundle's efficiency decimal format.
			super.setSecondaryView(new LabelView(efficiency, new IconAndHTMLRenderer() {					
				public boolean canRender(Object item) {
					return item instanceof Double;
				}

				public Icon getIcon(Object item) {
					return null;
				}
				
				public String getHTML(Object item) {
					return 
							Messages.getString(
								"EfficiencyQuantifierViewFactory.efficiency_title") + item;
				}
			}));
		}
		
		
		/**
		 * Returns null when no imported standards quantifier is present, so callers must handle an
		 * absent graph.
		 */
		public JView getGraph() {
			return hasStandardsQuantifier.get() ? super.getGraph() : null;
		}
	}	
}
