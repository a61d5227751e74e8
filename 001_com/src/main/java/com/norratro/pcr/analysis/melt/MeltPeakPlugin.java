/*
 * Registers the manual melt analysis with the workspace. The constructor builds the plugin's
 * metadata props, and load() then reads the name, description and icon from them to build the
 * analysis factory. Load also installs a view source for MeltAnalysis references and adds string
 * aliases for the melt classes. The other lifecycle hooks are empty, so all the plugin's effect on
 * the registry comes from load().
 */
package com.norratro.pcr.analysis.melt;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.melt.impl.HMeltAnalysisSettings;
import com.norratro.pcr.analysis.melt.impl.MeltAnalysis;
import com.norratro.pcr.analysis.melt.impl.MeltAnalysisViewSettings;
import com.norratro.pcr.analysis.melt.impl.MeltPeakRegion;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.view.analysis.melt.MeltAnalysisViewFactory;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

/**
 * The fields are final props created once in the constructor. Each getter returns the same prop
 * instance on every call.
 */
public class MeltPeakPlugin
extends BeanDefault implements Plugin
{
	/** Priority for this plugin */
	private static final int MELT_PEAKS_PRIORITY = 500;
	
	/** The ID */
	private static final String ID = "plugin-itis-melt-peaks";
	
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
		registry.registerView(MeltAnalysis.class, new JViewSource<MeltAnalysis>() {
			@Override
			public JView get(Reference<? extends MeltAnalysis> ref)
			{
				// Each view request is handed to the factory with the reference the registry
				// supplied, so a view is only made when one is asked for.
				return MeltAnalysisViewFactory.makeView(ref);
			}
		});
		
		// Make the melt analysis type
		AnalysisCompatibilityPredictorDefault acpd = new AnalysisCompatibilityPredictorDefault();
		// The compatibility rule needs a PhaseType.MELT phase to be present. Without this line,
		// the predictor is left with no melt requirement.
		acpd.mustHave(PhaseType.MELT);
		// The name, description and icon values are taken from the props at this moment. Changing
		// those props after load() has no effect on a factory that is already registered.
		// HMeltAnalysisSettings is the settings class, and AnalysisType.MANUAL sets the kind of
		// analysis.
		registry.registerAnalysis(new AnalysisSettingsFactoryDefault(
				this.name().get(), 
				this.description().get(), 
				icon.get(), 
				2500, 
				HMeltAnalysisSettings.class, 
				AnalysisType.MANUAL,
				acpd));	
		
		// Alias any new parts needed
		registry.alias("MeltAnalysis", MeltAnalysis.class);
		// Each alias links a short string to a class in the registry. Renaming a string breaks any
		// lookup that still uses the old name.
		registry.alias("HMeltAnalysisSettings", HMeltAnalysisSettings.class);
		registry.alias("MeltAnalysisViewSettings", MeltAnalysisViewSettings.class);
		registry.alias("MeltPeakRegion", MeltPeakRegion.class);		
	}
	


	/**
	 * Constructor
	 */
	public MeltPeakPlugin()
	{
		// Set initial properties
		this.author = create("author", "IT-IS");
		// The text comes from the package bundle through Messages. A missing key gives back the
		// key wrapped in '!' marks instead of throwing.
		this.description = create("description", Messages.getString("MeltPeakPlugin.description"));
		// The prop starts from the static iconRaw image, which is loaded once when the class is
		// initialised.
		this.icon = create(ImmutableIcon.class, "icon", iconRaw);
		this.name = create("name", Messages.getString("MeltPeakPlugin.name"));
		// Marks this plugin as being of the analysis type.
		this.type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		this.id = create("id", ID);
		// The version is not a fixed number. It is looked up from the project revision, using this
		// class and the ID.
		this.version = create("version", PCR.revisionOfProject(MeltPeakPlugin.class, ID));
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
	 * The prop is created as false and nothing in this class changes it, which matches the empty
	 * applySettings().
	 */
	@Override
	public Prop<Boolean> hasUserSettings() { return hasUserSettings; }
}
