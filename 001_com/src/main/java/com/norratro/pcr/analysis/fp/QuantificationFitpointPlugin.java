/*
 * Makes fitpoint quantification available as a plugin. The constructor fills the name,
 * description, icon, type, id and version properties. load registers with the workspace registry a
 * view factory for FPQAnalysis, a settings factory for FPQSettings, three report views and three
 * class aliases. The report views are queued with invokeLater, so they are registered on the Swing
 * event dispatch thread only after load has returned and after the aliases. Each report view owns
 * a separate map holding one editable "Analysis" property, and its table or graph is built from a
 * reference to that same property. init, unload and applySettings do nothing.
 */
package com.norratro.pcr.analysis.fp;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeSettings;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQAnalysis;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisSettingsAdjuster;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.project.report.CQTableAsPlateRenderer;
import com.norratro.pcr.project.report.ReportItemID;
import com.norratro.pcr.project.report.ReportItemSettings;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.project.report.TableAsPlateRenderer;
import com.norratro.pcr.view.analysis.fp.FPQAnalysisViewFactory;
import com.norratro.pcr.view.analysis.quantification.QAnalysisViews;
import com.norratro.pcr.view.analysis.quantification.QuantGraphView;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.io.tables.TableExportHints;
import org.tornetro.io.tables.TableExportHintsJoined;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * Plugin to provide fitpoint quantification
 */
public class QuantificationFitpointPlugin extends BeanDefault implements Plugin {
	private static final int FIT_POINT_PRIORITY = 300;

	/**
	 * The same string feeds both the id property and the version lookup in the constructor.
	 */
	private static final String ID = "plugin-itis-quantification-fitpoint";
	private final Prop<String> id;
	/**
	 * Static, so the image is loaded once for the class and then passed to each instance's icon
	 * property.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "fitpoints"));
	private final Prop<Integer> version;
	private final Prop<String> author;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> icon;
	private final Prop<String> name;
	private final Prop<NamedAndIllustrated> type;
	/**
	 * Stays false, in line with applySettings having nothing to apply.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings",
			false);

	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}

	/**
	 * Name and description come from Messages, so a missing bundle key shows up as the key between
	 * exclamation marks; version is asked of PCR using this class and ID.
	 */
	public QuantificationFitpointPlugin() {
		author = create("author", "IT-IS");
		description = create("description", Messages
				.getString("QuantificationFitpointPlugin.description"));
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name",
				Messages.getString("QuantificationFitpointPlugin.name"));
		type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		id = create("id", ID);
		version = create("version", PCR.revisionOfProject(QuantificationFitpointPlugin.class, ID));
	}

	@Override
	public Prop<String> id() {
		return id;
	}

	@Override
	public void init(WorkspaceRegistryDefault wrd) {
		// No init
		// Nothing to be done before load
	}

	/**
	 * Registration happens in two stages: the view factory, the analysis settings factory and the
	 * aliases are registered before this method returns, while the three report views are queued
	 * with invokeLater and registered later, so code running straight after load may not find them
	 * yet.
	 */
	@Override
	public void load(WorkspaceRegistryDefault wrd) {
		// Register view type for analysis.
		wrd.registerView(FPQAnalysis.class, new JViewSource<FPQAnalysis>() {
			@Override
			public JView get(Reference<? extends FPQAnalysis> reference) {
				return FPQAnalysisViewFactory.makeView(reference);
			}
		});
		
		// Register analysis
		wrd.registerAnalysis(new AnalysisSettingsFactoryDefault(name().get()
				, description().get()
				, icon.get()
				, 1300
				, FPQSettings.class
				, QAnalysisSettingsAdjuster.instance));
		
		// The three report views below are built and registered on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// First report view: analysis results table
				// Set up reference operating on a map, and editable, to
				// the ReportItem acting as the source for this report item.
				Map<String, Prop<?>> propMapV1 = new TreeMap<>();
				// All three maps use this key, but each map gets its own Prop instance, so setting
				// the analysis for one report view does not change the others.
				String srcReportPropertyName = "Analysis";
				propMapV1.put(srcReportPropertyName,
						Props.<FPQAnalysis> editable(FPQAnalysis.class,
								srcReportPropertyName, (Changeable) null));
				// Results table: buildResultsByDyeView works on a reference to the map's own
				// property, so the table reads whichever analysis that property holds; export
				// hints and a plate renderer are supplied so the table can also be laid out as a
				// plate.
				PCR.registerReportView(
						FPQAnalysis.class,
						Messages.getString("QuantificationFitpointPlugin.results_table"),
						new ReportViewDefault<>(
								// Use the map to set up the property being viewed
								propMapV1,
								// The view is of the analysis results property
								QAnalysisViews
										.buildResultsByDyeView(ReferenceDefault
												.create(propMapV1
														.get(srcReportPropertyName)),
												null),
								ReportView.ReportViewType.TABLE,
								Messages.getString("QuantificationFitpointPlugin.pos"),
								new TableExportHintsJoined(4, 5, true),
								// Explain to PCR how to render the report as a plate layout
								new CQTableAsPlateRenderer(0, 4, 6, 5)));
				
				// Amplification graph, shown one dye at a time: stateProp holds the dye on display
				// and states lists the analysed dyes, reached from the map's analysis property
				// through QAnalysis.toAnalysedDyes.
				Map<String, Prop<?>> propMapV2 = new TreeMap<>();
				propMapV2.put(srcReportPropertyName,
						Props.<FPQAnalysis> editable(FPQAnalysis.class,
								srcReportPropertyName, (Changeable) null));
				Prop<Dye> stateProp = Props.editable(Dye.class, "stateProp",
						(Changeable) null);
				Prop<CList<Dye>> states = PathPropBuilder.listFromRef(Dye.class,
						ReferenceDefault.create(propMapV2.get(srcReportPropertyName))).to(
						QAnalysis.toAnalysedDyes);
				// Unlike the table, this view is given both stateProp and the states list, and it
				// asks for column size TWO.
				PCR.registerReportView(
						FPQAnalysis.class,
						Messages.getString("QuantificationFitpointPlugin.amplification_graph"),
						new ReportViewDefault<>(propMapV2, QAnalysisViews
								.makeAmplificationGraph(null, ReferenceDefault.create(propMapV2
										.get(srcReportPropertyName)), null,
										null, stateProp), stateProp, states,
								ReportView.ReportViewType.GRAPH,
								Messages.getString("QuantificationFitpointPlugin.position"),
								ReportItemSettings.ColumnSize.TWO));

				// Quantifier graph follows the same pattern with analysed targets as the states,
				// but is wired by hand below as an anonymous ReportView that forwards to qgv.
				Map<String, Prop<?>> propMapV3 = new TreeMap<>();
				propMapV3.put(srcReportPropertyName,
						Props.<FPQAnalysis> editable(FPQAnalysis.class,
								srcReportPropertyName, (Changeable) null));
				Prop<CList<PCRTarget>> allTargets = PathPropBuilder.listFromRef(
						PCRTarget.class,
						ReferenceDefault.create(propMapV3.get(srcReportPropertyName))).to(
						QAnalysis.toAnalysedTargets);
				// The same property is passed to makeQuantifiersGraph, so setState below reaches
				// qgv through it.
				Prop<PCRTarget> stateProp2 = Props.editable(PCRTarget.class,
						"stateProp2", (Changeable) null);
				final QuantGraphView qgv = QAnalysisViews
						.makeQuantifiersGraph(
								null,
								ReferenceDefault.create(propMapV3
										.get(srcReportPropertyName)),
								stateProp2);
				PCR.registerReportView(
						FPQAnalysis.class,
						Messages.getString("QuantificationFitpointPlugin.quantifier_graph"),
						new ReportView<PCRTarget>() {

							@Override
							public boolean selfNaming() {
								return false;

							}

							@Override
							public JView getNormalView() {
								// Each call writes the current target and graph to standard output
								// before returning the graph.
								System.out.println("getNormalView for state "
										+ stateProp2.get() + " returns "
										+ qgv.getGraph());
								return qgv.getGraph();
							}

							@Override
							public Prop<CList<PCRTarget>> states() {
								return allTargets;
							}

							@Override
							public void setState(Object state) {
								// States arrive as Object; anything other than a PCRTarget or null
								// throws ClassCastException here.
								stateProp2.set((PCRTarget) state);
							}

							// The editing life cycle (update, commit, cancel, isEditing) and
							// format, dispose and getComponent all go straight to qgv.
							@Override
							public void update() {
								qgv.update();
							}

							@Override
							public void commit() throws CompletionException {
								qgv.commit();
							}

							@Override
							public void cancel() {
								qgv.cancel();
							}

							@Override
							public boolean isEditing() {
								return qgv.isEditing();
							}

							@Override
							public JView.Format format() {
								return qgv.format();
							}

							@Override
							public ReportView.ReportViewType getType() {
								return ReportView.ReportViewType.GRAPH;
							}

							@Override
							public void dispose() {
								qgv.dispose();
							}

							@Override
							public JComponent getComponent() {
								return qgv.getComponent();
							}

							@Override
							public ReportItemSettings getDefaultSettings(
									ReportItemID id) {
								// The title joins the analysis name and item name with " : ", e.g.
								// analysis "Run A" and item "Quantifiers" give "Run A :
								// Quantifiers".
								return new ReportItemSettings(false, id
										.analysis().get()
										+ " : " + id.name().get(),
										Messages.getString("QuantificationFitpointPlugin.position"));
							}

							@Override
							public TableExportHints tableExportHints() {
								// Neither table export hints nor a plate renderer is given for
								// this graph, unlike the results table.
								return null;
							}

							@Override
							public TableAsPlateRenderer plateRenderer() {
								return null;
							}

							@Override
							public Map<String, Prop<?>> propsBeingViewed() {
								// This is the map whose property qgv was built on, so the analysis
								// set there is the one this graph reads.
								return propMapV3;
							}

							@Override
							public JView getSecondaryView() {
								System.out.println("getSecondaryView returns "
										+ qgv.getSecondaryView());
								return qgv.getSecondaryView();
							}

						});
			}
		});
		
		// These aliases are registered right away, before any of the queued report views.
		wrd.alias("FitpointQuantificationAnalysis", FPQAnalysis.class);
		wrd.alias("FitpointQuantificationAnalysisSettings", FPQSettings.class);
		wrd.alias("FitpointDyeSettings", FPDyeSettings.class);
	}

	@Override
	public void unload() {
		// No unload, nothing to be done after
	}

	@Override
	public void applySettings() {
		// No settings
	}

	@Override
	public Prop<Integer> version() {
		return version;
	}

	@Override
	public Prop<String> author() {
		return author;
	}

	@Override
	public Prop<String> description() {
		return description;
	}

	@Override
	public Prop<ImmutableIcon> icon() {
		return icon;
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<NamedAndIllustrated> type() {
		return type;
	}
}
