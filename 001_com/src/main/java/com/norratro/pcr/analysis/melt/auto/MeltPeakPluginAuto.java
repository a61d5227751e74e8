/*
 * Registers the older automatic melt analysis as a deprecated analysis type. It uses the same
 * steps as the manual plugin: a view source for MeltAnalysisAuto references, a factory that needs
 * a melt phase, and class aliases. It also queues two report views on the Swing event thread, a Tm
 * table and a Tm graph. Each report view holds its own editable prop for the analysis, which both
 * the report and the view built from it read through a shared reference. The lifecycle hooks other
 * than load() are empty.
 */
package com.norratro.pcr.analysis.melt.auto;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.melt.auto.impl.HMeltAnalysisSettingsAuto;
import com.norratro.pcr.analysis.melt.auto.impl.MeltAnalysisAuto;
import com.norratro.pcr.analysis.melt.auto.impl.MeltAnalysisViewSettingsAuto;
import com.norratro.pcr.analysis.melt.auto.impl.MeltPeakRegionAuto;
import com.norratro.pcr.analysis.melt.auto.impl.UserModifiedSignedHThresholdAuto;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.view.analysis.melt.auto.MeltAnalysisViewFactoryAuto;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.SignedEnum;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * The metadata props are built in the constructor and returned as the same instances on every
 * call.
 */
public class MeltPeakPluginAuto
extends BeanDefault implements Plugin
{
	/** Priority for this plugin */
	private static final int MELT_PEAKS_PRIORITY = 500;
	
	/** The ID */
	private static final String ID = "plugin-itis-melt-peaks-auto";
	
	/** {@inheritDoc} */
	@Override
	public Prop<String> id() { return id; }
	/** {@link #id()} */
	private final Prop<String> id;

	/** Icon used for {@link #icon()} */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "melt"));

	/** {@inheritDoc} */
	@Override
	public Prop<Integer> version() { return version; }
	/** {@link #version()} */
	private final Prop<Integer> version;

	/** {@inheritDoc} */
	@Override
	public Prop<String> author() { return author; }
	/** {@link #author()} */
	private final Prop<String> author;

	/** {@inheritDoc} */
	@Override
	public Prop<String> description() { return description; }
	/** {@link #description()} */
	private final Prop<String> description;

	/** {@inheritDoc} */
	@Override
	public Prop<ImmutableIcon> icon() { return icon; }
	/** {@link #icon()} */
	private final Prop<ImmutableIcon> icon;

	/** {@inheritDoc} */
	@Override
	public Prop<String> name() { return name; }
	/** {@link #name()} */
	private final Prop<String> name;

	/** {@inheritDoc} */
	@Override
	public Prop<NamedAndIllustrated> type() { return type; }
	/** {@link #type()} */
	private final Prop<NamedAndIllustrated> type;

	/** {@inheritDoc} */
	@Override
	public void load(WorkspaceRegistryDefault registry)
	{
		// Add the required view for making melt analysis
		registry.registerView(MeltAnalysisAuto.class, new JViewSource<MeltAnalysisAuto>() {
			@Override
			public JView get(Reference<? extends MeltAnalysisAuto> ref)
			{
				// Views are made on request, and the reference is passed straight through to the
				// auto view factory.
				return MeltAnalysisViewFactoryAuto.makeView(ref);
			}
		});
		
		// Make the melt analysis type
		AnalysisCompatibilityPredictorDefault acpd = new AnalysisCompatibilityPredictorDefault();
		// This analysis only matches where a PhaseType.MELT phase is present, as in the manual
		// plugin.
		acpd.mustHave(PhaseType.MELT);
		// It is registered as AnalysisType.DEPRECATED, with HMeltAnalysisSettingsAuto as the
		// settings class. The name and description are read from the props at this point.
		registry.registerAnalysis(new AnalysisSettingsFactoryDefault(
				this.name().get(), 
				this.description().get(), 
				icon.get(), 
				2500, 
				HMeltAnalysisSettingsAuto.class, 
				AnalysisType.DEPRECATED,
				acpd));	
		
		// Add some report views
		SwingUtilities.invokeLater(new Runnable()
		{
			// This runs later on the Swing event thread, after load() has returned. Code that runs
			// right after load() cannot count on these report views being registered yet.
			@Override
			public void run()
			{
				// Tm table view
				{
					// The map is raw and holds a single editable prop under the key "Analysis".
					// That prop is typed MeltAnalysisAuto and has a null Changeable.
					Map editMap = new TreeMap<>();
					
					// The same key is used to put the prop in and to read it back below. If the
					// two differed, the get would return null.
					String analysisRef = "Analysis";
					editMap.put(analysisRef, 
							Props.editable(MeltAnalysisAuto.class, analysisRef, (Changeable) null));
				
					// The call view is given a reference to the very prop stored in editMap.
					// Setting that prop through the report changes which analysis the table shows.
					PCR.registerReportView(MeltAnalysisAuto.class, "Tm table",
							new ReportViewDefault<>(
									editMap, 
									MeltAnalysisViewFactoryAuto.makeCallView(
											ReferenceDefault.create((Prop) editMap.get(analysisRef)), 
											null),
									ReportView.ReportViewType.TABLE,
									"Pos."));
				}
				
				// Tm graph view
				{
					// This block builds a separate map and prop, so the graph's analysis is chosen
					// on its own, apart from the table's.
					Map editMap = new TreeMap<>();
					
					String analysisRef = "Analysis";
					editMap.put(analysisRef, 
							Props.editable(MeltAnalysisAuto.class, analysisRef, (Changeable) null));
				
					// Same wiring as the table, except that it uses makePeakGraph and the GRAPH
					// report type.
					PCR.registerReportView(MeltAnalysisAuto.class, "Tm graph",
							new ReportViewDefault<>(
									editMap, 
									MeltAnalysisViewFactoryAuto.makePeakGraph(
											ReferenceDefault.create((Prop) editMap.get(analysisRef)), 
											null),
									ReportView.ReportViewType.GRAPH,
									"Position"));
				}
			}
		});
		
		// Alias any new parts needed
		registry.alias("MeltAnalysisAuto", MeltAnalysisAuto.class);
		registry.alias("HMeltAnalysisSettingsAuto", HMeltAnalysisSettingsAuto.class);
		registry.alias("MeltAnalysisViewSettingsAuto", MeltAnalysisViewSettingsAuto.class);
		registry.alias("MeltPeakRegionAuto", MeltPeakRegionAuto.class);
		// SignedEnum and the threshold class are given aliases here as well, so they can be found
		// by name like the analysis classes.
		registry.alias("SignedEnum", SignedEnum.class);
		registry.alias("UserModifiedSignedHThresholdAuto", UserModifiedSignedHThresholdAuto.class);
			
	}
	


	/**
	 * Constructor
	 */
	public MeltPeakPluginAuto()
	{
		// Set initial properties
		this.author = create("author", "IT-IS");
		// These texts are literals, not Messages lookups, so they stay the same whatever the
		// resource bundle contains.
		this.description = create("description", "Superseded by \"Auto Tm calling\" in the \"Automatic\" tab");
		this.icon = create(ImmutableIcon.class, "icon", iconRaw);
		this.name = create("name", "Auto Tm Calling (obsolete)");
		this.type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		this.id = create("id", ID);
		// The version is looked up from the project revision for this class and this plugin's own
		// ID.
		this.version = create("version", PCR.revisionOfProject(MeltPeakPluginAuto.class, ID));
	}

	/** {@inheritDoc} */
	@Override
	public void init(WorkspaceRegistryDefault registry) {}

	/** {@inheritDoc} */
	@Override
	public void applySettings() {}

	/** {@inheritDoc} */
	@Override
	public void unload() {}

	/** {@link #hasUserSettings()} */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	/**
	 * The prop is created as false and is never changed within this class.
	 */
	@Override
	public Prop<Boolean> hasUserSettings() { return hasUserSettings; }
}
