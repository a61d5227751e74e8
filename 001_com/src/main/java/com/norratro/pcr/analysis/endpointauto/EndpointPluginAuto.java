/*
 * Registers the automatic endpoint analysis with the workspace registry. The constructor only
 * fills the descriptive properties: a fixed author, a localized name and description, a shared
 * icon, the id, and a version looked up from the project revision for that id. load() then does
 * the registration: a view factory, an analysis settings factory, two report views, and name
 * aliases for the analysis, settings and cluster presence classes. The settings factory is gated
 * so it is offered only for cycle phases with at least two targets. The two report views, a call
 * table and a graph, are queued onto the Swing event thread, so they exist only after load() has
 * returned. init(), unload() and applySettings() do nothing.
 */
package com.norratro.pcr.analysis.endpointauto;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisSettingsAuto;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.view.analysis.endpointauto.ClusterPresenceSpecification;
import com.norratro.pcr.view.analysis.endpointauto.EndpointAnalysisViewsAuto;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

public class EndpointPluginAuto extends BeanDefault implements Plugin {
	/**
	 * Serves as the id property and as the key for looking up the plugin's revision.
	 */
	private static final String ID = "plugin-itis-endpoint-auto";
	private final Prop<String> id;

	/**
	 * Priority of the manual endpoint analysis
	 */
	private static final int MANUAL_ENDPOINT_PRIORITY = 500;

	/**
	 * Loaded once when the class loads and shared by every instance as the default of the icon
	 * property.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "endpoint"));
	private final Prop<Integer> version;
	private final Prop<String> author;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> icon;
	private final Prop<String> name;
	private final Prop<NamedAndIllustrated> type;

	/**
	 * Starts as false, and this class never changes it.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	@Override
	public Prop<Boolean> hasUserSettings() {return hasUserSettings;}

	/**
	 * Create plugin
	 */
	public EndpointPluginAuto() {
		author = create("author", "IT-IS");
		// A missing bundle key does not fail here, because Messages.getString returns the key
		// wrapped as "!key!".
		description = create("description", Messages.getString("EndpointPluginAuto.description")); //$NON-NLS-1$ //$NON-NLS-2$
		icon = create(ImmutableIcon.class, "icon", iconRaw); //$NON-NLS-1$

		name = create("name", Messages.getString("EndpointPluginAuto.name")); //$NON-NLS-1$ //$NON-NLS-2$

		type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);

		id = create("id", ID);
		version = create("version", PCR.revisionOfProject(EndpointPluginAuto.class, ID));
	}

	@Override
	public Prop<String> id() {return id;}

	@Override
	public void init(WorkspaceRegistryDefault wrd) {

	}

	@Override
	public void load(WorkspaceRegistryDefault wrd) {
		// Each reference to an EndpointAnalysisAuto gets its view from
		// EndpointAnalysisViewsAuto.makeView.
		wrd.registerView(EndpointAnalysisAuto.class, new JViewSource<EndpointAnalysisAuto>() {
			@Override
			public JView get(Reference<? extends EndpointAnalysisAuto> ref) {
				return EndpointAnalysisViewsAuto.makeView(ref);
			}

		});

		// The analysis is proposed only when a cycle phase is present and there are at least two
		// targets, which matches the two responses and two calls each result carries.
		AnalysisCompatibilityPredictorDefault acpd = new AnalysisCompatibilityPredictorDefault();
		acpd.mustHave(PhaseType.CYCLE);
		acpd.mustHaveAtLeastNTargets(2);
		wrd.registerAnalysis(new AnalysisSettingsFactoryDefault(
				name().get(),
				description().get(),
				icon.get(),
				3500,
				EndpointAnalysisSettingsAuto.class, 
				AnalysisType.AUTOMATIC,
				acpd
				));

		// Report views are registered later on the Swing event thread
		SwingUtilities.invokeLater(new Runnable(){

			@Override
			public void run() {

				// The "Analysis" entry is an editable prop with no change owner. The view is built
				// on a reference to that same prop, so the view and the report input share one
				// value.
				final Map<String, Prop<?>> inputProps1 = new TreeMap<String, Prop<?>>();
				inputProps1.put("Analysis", Props.editable(EndpointAnalysisAuto.class, "Analysis", (Changeable) null)); //$NON-NLS-1$ //$NON-NLS-2$
				PCR.registerReportView(EndpointAnalysisAuto.class, Messages.getString("EndpointPluginAuto.classification_table"), //$NON-NLS-1$
						new ReportViewDefault<EndpointAnalysisAuto>(
								inputProps1, 
								EndpointAnalysisViewsAuto.makeCallView(ReferenceDefault.create(inputProps1.get("Analysis")), null),  //$NON-NLS-1$
								ReportView.ReportViewType.TABLE, 
								Messages.getString("EndpointPluginAuto.pos"))			 //$NON-NLS-1$
								);
				
				// The graph view gets its own map and prop, so its analysis input is kept apart
				// from the table view's.
				final Map<String, Prop<?>> inputProps = new TreeMap<String, Prop<?>>();
				inputProps.put("Analysis", Props.editable(EndpointAnalysisAuto.class, "Analysis", (Changeable) null)); //$NON-NLS-1$ //$NON-NLS-2$
				PCR.registerReportView(EndpointAnalysisAuto.class, Messages.getString("EndpointPluginAuto.endpoint_graph"), //$NON-NLS-1$
						new ReportViewDefault<EndpointAnalysisAuto>(
								inputProps, 
								EndpointAnalysisViewsAuto.makeGraphView(ReferenceDefault.create(inputProps.get("Analysis")), null),  //$NON-NLS-1$
								ReportView.ReportViewType.GRAPH, 
								Messages.getString("EndpointPluginAuto.position")) //$NON-NLS-1$
								);

			}

		});

		// These aliases map short names to classes for name-based lookups through the registry.
		wrd.alias("EndpointAnalysisAuto", EndpointAnalysisAuto.class); //$NON-NLS-1$
		wrd.alias("EndpointAnalysisSettingsAuto", EndpointAnalysisSettingsAuto.class); //$NON-NLS-1$
		wrd.alias("ClusterPresenceSpecification", ClusterPresenceSpecification.class); //$NON-NLS-1$
		// A second, differently spelled alias maps to the same class, so either name resolves.
		wrd.alias("ClusterPrensenceSpecification", ClusterPresenceSpecification.class); //$NON-NLS-1$

	}

	/**
	 * The registrations made in load are not undone here.
	 */
	@Override
	public void unload() {
	}

	@Override
	public Prop<Integer> version() {return version;}


	@Override
	public Prop<String> author() {return author;}


	@Override
	public Prop<String> description() {return description;}


	@Override
	public Prop<ImmutableIcon> icon() {return icon;}


	@Override
	public Prop<String> name() {return name;}


	@Override
	public Prop<NamedAndIllustrated> type() {return type;}

	/**
	 * Nothing is applied here, which fits hasUserSettings staying false.
	 */
	@Override
	public void applySettings() {}
}
