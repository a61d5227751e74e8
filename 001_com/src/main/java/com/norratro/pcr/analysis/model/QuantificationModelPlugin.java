/*
 * Builds the plugin's identity (author, description, icon, name, type, id, version) as Props,
 * once, in the constructor. Name and description take their text from the message bundle, and
 * which text is used depends on QAnalysis.analyseByTime(). load registers three things with the
 * workspace registry: a view factory for ModelAmpQAnalysis, an analysis settings factory guarded
 * by a compatibility predictor, and four class aliases. It also queues three report views to be
 * registered on the Swing event thread. Each report view keeps its own "Analysis" Prop, and the
 * view built from that Prop reads the analysis through a Reference to it.
 */
package com.norratro.pcr.analysis.model;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.cq.modelamp.impl.CallingLogic;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisSettingsAdjuster;
import com.norratro.pcr.analysis.quantification.modelamp.impl.ModelAmpQAnalysis;
import com.norratro.pcr.analysis.quantification.modelamp.impl.ModelAmpQSettings;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.project.report.CQTableAsPlateRenderer;
import com.norratro.pcr.project.report.ReportItemID;
import com.norratro.pcr.project.report.ReportItemSettings;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.project.report.TableAsPlateRenderer;
import com.norratro.pcr.view.analysis.modelamp.ModelAmpQAnalysisViewFactory;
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
 * ModelAmp quantification analysis, according to {@link Plugin}.
 *
 */
public class QuantificationModelPlugin extends BeanDefault implements Plugin
{


	private static final int MODEL_AMP_PRIORITY = 100;
	/**
	 * Used for the id Prop and also as the key for the revision lookup in the constructor, so
	 * changing it affects both.
	 */
	private static final String ID = "plugin-itis-quantification-model";

	final private Prop<String> id;
	final private Prop<Integer> version;
	final private Prop<String> author;
	final private Prop<String> description;
	final private Prop<ImmutableIcon> icon;
	final private Prop<String> name;
	final private Prop<NamedAndIllustrated> type;

	private final static ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "modelamp"));

	/**
	 * Starts as false, and no method of this class changes it.
	 */
	private final Prop<Boolean> hasUserSettings = create(
			"hasUserSettings", Boolean.FALSE);

	public Prop<Boolean> hasUserSettings()
	{
		return hasUserSettings;
	}

	/**
	 * See {@link Plugin#id()}
	 * 
	 * @see com.norratro.plugin.Plugin#id()
	 */
	public Prop<String> id()
	{
		return id;
	}

	/**
	 * See {@link Plugin#version()}
	 * 
	 * @see com.norratro.plugin.Plugin#version()
	 */
	public Prop<Integer> version()
	{
		return version;
	}

	/**
	 * See {@link Plugin#author()}
	 * 
	 * @see com.norratro.plugin.Plugin#author()
	 */
	public Prop<String> author()
	{
		return author;
	}

	/**
	 * See {@link Plugin#description()}
	 * 
	 * @see com.norratro.plugin.Plugin#description()
	 */
	public Prop<String> description()
	{
		return description;
	}

	/**
	 * See {@link Plugin#icon()}
	 * 
	 * @see com.norratro.plugin.Plugin#icon()
	 */
	public Prop<ImmutableIcon> icon()
	{
		return icon;
	}

	/**
	 * See {@link Plugin#name()}
	 * 
	 * @see com.norratro.plugin.Plugin#name()
	 */
	public Prop<String> name()
	{
		return name;
	}

	/**
	 * See {@link Plugin#type()}
	 * 
	 * @see com.norratro.plugin.Plugin#type()
	 */
	public Prop<NamedAndIllustrated> type()
	{
		return type;
	}

	public QuantificationModelPlugin()
	{
		this.author = create("author", "IT-IS");
		
		// Read only once, here, so the description and name keep the text chosen at construction
		// even if the result of analyseByTime changes later.
		boolean cpa = QAnalysis.analyseByTime();
		this.description = create("description",
				cpa ? Messages.getString("QuantificationModelPlugin.cpa_description")
					: Messages.getString("QuantificationModelPlugin.description"));
		this.icon = create(ImmutableIcon.class, "icon", iconRaw);
		this.name = create("name",
				cpa ? Messages.getString("QuantificationModelPlugin.cpa_name")
					: Messages.getString("QuantificationModelPlugin.name"));
		this.type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		this.id = create("id", ID);
		
		// The revision comes from PCR for this class and ID, and it becomes the value of the
		// version Prop.
		int revision = PCR.revisionOfProject(QuantificationModelPlugin.class, ID);

		this.version = create("version", revision);
	}

	/**
	 * Registers the views, analysis, report views and aliases of this plugin.
	 * 
	 * @see com.norratro.plugin.Plugin#load(WorkspaceRegistryDefault)
	 */
	public void load(WorkspaceRegistryDefault workspaceRegistry)
	{
		// Each Reference to a ModelAmpQAnalysis gets its JView from ModelAmpQAnalysisViewFactory,
		// which is called once per get().
		workspaceRegistry.registerView(ModelAmpQAnalysis.class,
				new JViewSource<ModelAmpQAnalysis>() {

					public JView get(
							Reference<? extends ModelAmpQAnalysis> ref) 
						{
						return ModelAmpQAnalysisViewFactory.makeView(ref);
					}
				});

		// With these rules, the analysis is offered only where there is a CYCLE phase and at least
		// one target.
		AnalysisCompatibilityPredictorDefault acp = new AnalysisCompatibilityPredictorDefault();
		acp.mustHave(PhaseType.CYCLE);
		acp.mustHaveAtLeastNTargets(1);
		// The name, description and icon are read from their Props at load time, so the registered
		// factory keeps those values. The settings class is ModelAmpQSettings, the type is
		// automatic, and QAnalysisSettingsAdjuster.instance adjusts the settings.
		workspaceRegistry
				.registerAnalysis(new AnalysisSettingsFactoryDefault(this.name()
						.get(), this.description().get(), this.icon.get(),
						1100,
						ModelAmpQSettings.class,
						AnalysisType.AUTOMATIC, acp,
						QAnalysisSettingsAdjuster.instance));

		// Report views are registered later, on the Swing event thread
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{

				// Table of results by dye
				Map<String, Prop<?>> tableProps1 = new TreeMap<String, Prop<?>>();
				// This editable Prop starts with no Changeable. It goes into tableProps1, which
				// the ReportViewDefault receives as the props it views, and it is also wrapped in
				// a Reference for the results-by-dye view, so setting this one Prop is what points
				// the table at an analysis.
				tableProps1.put("Analysis", Props.editable(
						ModelAmpQAnalysis.class, "Analysis", (Changeable) null));
				PCR.registerReportView(
						ModelAmpQAnalysis.class,
						Messages.getString("QuantificationModelPlugin.results_table"),
						new ReportViewDefault<ModelAmpQAnalysis>(tableProps1, 
								QAnalysisViews.buildResultsByDyeView(
										ReferenceDefault.create(tableProps1
												.get("Analysis")), null),
								ReportView.ReportViewType.TABLE,
								Messages.getString("QuantificationModelPlugin.pos"),
								new TableExportHintsJoined(4, 5, true),
								new CQTableAsPlateRenderer(0, 4, 6, 5)));

				// Make a graph that shows the amplification of the target for
				// all the dyes
				Map<String, Prop<?>> ampProps0 = new TreeMap<String, Prop<?>>();
				// The "Analysis" Prop is set up in the same way as the table's, but it is
				// separate, so each report view follows its own analysis.
				ampProps0.put("Analysis", Props.editable(ModelAmpQAnalysis.class,
						"Analysis", (Changeable) null));
				// Prop for the currently selected dye to graph (edited by
				// combo)
				Prop<Dye> dyeProp = Props.editable(Dye.class,
						"stateProp", (Changeable) null);
				// Prop for the dyes analysed in the analysis (created from
				// path)
				Prop<CList<Dye>> dyesProp = PathPropBuilder.listFromRef(
						Dye.class,
						ReferenceDefault.create(ampProps0.get("Analysis")))
						.to(QAnalysis.toAnalysedDyes);
				// dyesProp supplies the choices for the combo editor and dyeProp holds the one
				// chosen. The same dyeProp is given to makeAmplificationGraph, so choosing a dye
				// in the combo changes which dye the graph shows.
				PCR.registerReportView(
						ModelAmpQAnalysis.class,
						Messages.getString("QuantificationModelPlugin.amplification_graph"),
						new ReportViewDefault<Dye>(
								ampProps0,
								QAnalysisViews.makeAmplificationGraph(null,
										ReferenceDefault.create(ampProps0
												.get("Analysis")), null, null,
												dyeProp),
								// Props for combo editor:
								dyeProp, dyesProp,
								ReportView.ReportViewType.GRAPH,											
								Messages.getString("QuantificationModelPlugin.position"),
								ReportItemSettings.ColumnSize.TWO));

				// Make a graph that shows all the quantifiers for this
				// analysis and allows selection of only one target
				Map<String, Prop<?>> qProps = new TreeMap<String, Prop<?>>();
				qProps.put("Analysis", Props.editable(ModelAmpQAnalysis.class,
						"Analysis", (Changeable) null));
				// The list of analysed targets is taken from the current analysis through
				// QAnalysis.toAnalysedTargets, and it serves as the set of states for the
				// quantifier report view.
				Prop<CList<PCRTarget>> targetsProp = PathPropBuilder
						.listFromRef(
								PCRTarget.class,
								ReferenceDefault.create(qProps.get("Analysis")))
						.to(QAnalysis.toAnalysedTargets);
				// Prop for the currently selected target in the combo
				final Prop<PCRTarget> pct = Props.editable(PCRTarget.class,
						"stateProp2", (Changeable) null);
				// A single QuantGraphView is created here, bound to the analysis reference and to
				// pct, and every method of the report view below delegates to it.
				final QuantGraphView qgv = QAnalysisViews.makeQuantifiersGraph(null,
						ReferenceDefault.create(qProps.get("Analysis")), pct);
				// This ReportView is written out by hand around qgv instead of using
				// ReportViewDefault. states() returns targetsProp, and setState writes into pct,
				// the selection Prop that the graph was built with. Any non-null state that is not
				// a PCRTarget throws ClassCastException in setState.
				PCR.registerReportView(ModelAmpQAnalysis.class,
						Messages.getString("QuantificationModelPlugin.quantifier_graph"),
						new ReportView<PCRTarget>()
						{

							@Override
							public JComponent getComponent()
							{
								return qgv.getComponent();
							}

							@Override
							public boolean selfNaming()
							{
								return false;
							}

							@Override
							public Format format()
							{
								return qgv.format();
							}

							@Override
							public boolean isEditing()
							{
								return qgv.isEditing();
							}

							@Override
							public void commit() throws CompletionException
							{
								qgv.commit();
							}

							@Override
							public void cancel()
							{
								qgv.cancel();
							}

							@Override
							public void update()
							{
								qgv.update();
							}

							@Override
							public void dispose()
							{
								qgv.dispose();
							}

							@Override
							public Map<String, Prop<?>> propsBeingViewed()
							{
								return qProps;
							}

							@Override
							public JView getNormalView()
							{
								// Each call writes the selected target and the returned graph to
								// standard output before returning the graph.
								System.out.println("getNormalView for state "
										+ pct.get() + " returns "
										+ qgv.getGraph());
								return qgv.getGraph();
							}

							@Override
							public Prop<CList<PCRTarget>> states()
							{
								return targetsProp;
							}

							@Override
							public void setState(Object state)
							{
								// The graph follows pct, so setting the state here is how a report
								// picks which target it draws.
								pct.set((PCRTarget) state);
							}

							@Override
							public ReportViewType getType()
							{
								return ReportViewType.GRAPH;
							}

							@Override
							public JView getSecondaryView()
							{
								// Each call writes the secondary view to standard output before it
								// is returned.
								System.out
										.println("getSecondaryView returns "
												+ qgv.getSecondaryView());
								return qgv.getSecondaryView();
							}

							@Override
							public ReportItemSettings getDefaultSettings(ReportItemID reportItemID)
							{
								// The title joins the analysis and item names with " : ". For
								// example, analysis "Run A" and item "Quantifiers" give "Run A :
								// Quantifiers".
								return new ReportItemSettings(
									// Not included by default
									false, 
									reportItemID.analysis().get() + " : " + reportItemID.name().get(),
									Messages.getString("QuantificationModelPlugin.position"));
							}

							@Override
							public TableExportHints tableExportHints()
							{
								// Not applicable for a graph
								return null;
							}

							@Override
							public TableAsPlateRenderer plateRenderer()
							{
								// Not applicable for a graph
								return null;
							}
						});
			}
		});

		// Add aliases to identify the classes used by this Plugin.
		workspaceRegistry.alias("ModelAmpQuantificationAnalysis", 
				ModelAmpQAnalysis.class);
		// Each alias gives the registry a fixed string name for a class. Four classes are
		// registered under names of their own.
		workspaceRegistry.alias("ModelAmpQuantificationSettings", 
				ModelAmpQSettings.class);
		workspaceRegistry.alias("ModelAmpDyeSettings",
				ModelAmpDyeSettings.class);
		workspaceRegistry.alias("CallingLogic", CallingLogic.class);
	}

	/**
	 * For {@link Plugin}
	 * 
	 * @see com.norratro.plugin.Plugin#unload()
	 */
	public void unload()
	{

	}

	/**
	 * Does nothing; all registration for this plugin happens in load.
	 */
	public void init(WorkspaceRegistryDefault workspaceRegistry)
	{

	}

	public void applySettings()
	{

	}
}
