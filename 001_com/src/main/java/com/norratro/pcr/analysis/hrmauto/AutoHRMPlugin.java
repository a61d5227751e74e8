/*
 * Registers the automatic high resolution melt analysis as a workspace plugin. The constructor
 * fills bean properties with the plugin's author, description, icon, name, analysis type and id.
 * The version comes from PCR.revisionOfProject, looked up by the same ID. load() binds short alias
 * names to the analysis, settings, view settings, interval, genotype and cluster criterion classes
 * in the registry. init, unload and applySettings do nothing, and hasUserSettings is false.
 */
package com.norratro.pcr.analysis.hrmauto;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.hrmauto.impl.AutoMeltNormalisationInterval;
import com.norratro.pcr.analysis.hrmauto.impl.ClusterCriterion;
import com.norratro.pcr.analysis.hrmauto.impl.HRMAutoAnalysis;
import com.norratro.pcr.analysis.hrmauto.impl.HRMAutoAnalysisSettings;
import com.norratro.pcr.analysis.hrmauto.impl.HRMAutoAnalysisViewSettings;
import com.norratro.pcr.analysis.hrmauto.impl.HRMAutoGenotypeDefault;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;

public class AutoHRMPlugin extends BeanDefault implements Plugin
{

	private static final int MANUAL_HRM_PRIORITY = 500;
	
	private static final String ID = "plugin-itis-melt-hrm-ustar";

	private final Prop<String> id;

	/**
	 * Static, so the image is fetched once when the class loads and every instance shares it.
	 */
	private final static ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "hrm"));

	private final Prop<Integer> version;

	private final Prop<String> author;

	private final Prop<String> description;

	private final Prop<ImmutableIcon> icon;

	private final Prop<String> name;

	private final Prop<NamedAndIllustrated> type;

	/**
	 * Set where it is declared rather than in the constructor. A value of false reports that this
	 * plugin offers no user settings.
	 */
	private final Prop<Boolean> hasUserSettings = 
			create("hasUserSettings", false);
	
	@Override
	public Prop<Boolean> hasUserSettings()
	{
		return hasUserSettings;
	}
	
	public AutoHRMPlugin()
	{
		this.author = create("author", "IT-IS");
		this.description = create("description",
				"Automatic high resolution melt analysis.");
		this.icon = create(ImmutableIcon.class, "icon", iconRaw);
		this.name = create("name", "UStar High Resolution Melt");
		this.type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		// The ID constant serves as both the id property and the key for the revision lookup just
		// below.
		this.id = create("id", ID);
		this.version = create("version",
				PCR.revisionOfProject(AutoHRMPlugin.class, ID));
	}

	@Override
	public Prop<String> id()
	{

		return id;
	}

	@Override
	public Prop<Integer> version()
	{

		return version;
	}

	@Override
	public Prop<String> author()
	{

		return author;
	}

	@Override
	public Prop<String> description()
	{

		return description;
	}

	@Override
	public Prop<ImmutableIcon> icon()
	{

		return icon;
	}

	@Override
	public Prop<String> name()
	{

		return name;
	}

	@Override
	public Prop<NamedAndIllustrated> type()
	{

		return type;
	}

	@Override
	public void load(WorkspaceRegistryDefault registry)
	{
		// Each alias binds one short name to one class. Anything that resolves these names through
		// the registry depends on them staying unchanged.
		registry.alias("HRMAutoAnalysis", HRMAutoAnalysis.class);
		registry.alias("HRMAutoAnalysisSettings", HRMAutoAnalysisSettings.class);
		registry.alias("HRMAutoAnalysisViewSettings", HRMAutoAnalysisViewSettings.class);
		registry.alias("AutoMeltNormalisationInterval", AutoMeltNormalisationInterval.class);
		registry.alias("HRMAutoGenotype", HRMAutoGenotypeDefault.class);
		registry.alias("ClusterCriterion", ClusterCriterion.class);
	}

	/**
	 * All registration is done in load, so nothing is left for init.
	 */
	@Override
	public void init(WorkspaceRegistryDefault registry)
	{

	}

	@Override
	public void unload()
	{

	}

	@Override
	public void applySettings()
	{

	}

}
