/*
 * Plugin that adds high resolution melt analysis to a workspace. The constructor fills fixed
 * descriptive properties, taking the name and description from the package message bundle. load
 * registers an HRM analysis view factory, then a manual analysis settings factory limited to runs
 * with a melt phase and a constant melt range, then short type aliases. init, unload and
 * applySettings do nothing.
 */
package com.norratro.pcr.analysis.hrm;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.hrm.impl.HRMAnalysis;
import com.norratro.pcr.analysis.hrm.impl.HRMAnalysisSettings;
import com.norratro.pcr.analysis.hrm.impl.HRMAnalysisViewSettings;
import com.norratro.pcr.analysis.hrm.impl.HRMGenotypeDefault;
import com.norratro.pcr.analysis.hrm.impl.MeltNormalisationInterval;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.view.analysis.hrm.HRMAnalysisViewFactory;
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
 * <p>Default plugin for controlling a framework of melt scans and high resolution melt curves</p>
 */
public class MeltHRMPlugin extends BeanDefault implements Plugin
{
    
    /**
	 * Priority (for sorting) for manually executed HRM analyses.
	 */
	private static final int MANUAL_HRM_PRIORITY = 500;


	/**
     * Stable plugin ID, used to identify the plugin uniquely.
     */
    private static final String ID = "plugin-itis-melt-hrm";

    /**
     * Plugin ID
     */
    private final Prop<String> id;
	
    /**
     * Plugin version
     */
    private final Prop<Integer> version;

    /**
     * Plugin author
     */
    private final Prop<String> author;

    /**
     * Optional plugin description
     */
    private final Prop<String> description;
    
    /**
     * Plugin icon
     */
    private final Prop<ImmutableIcon> icon;
    
    /**
     * Name for this plugin
     */
    private final Prop<String> name;
    
    /**
     * Type for this plugin
     */
    private final Prop<NamedAndIllustrated> type;
    
    /**
	 * Whether a settings dialog is available
	 */
    private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);

	/**
	 * High resolution melt analysis icon
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "hrm"));

    /**
     * Constructor
     */
	public MeltHRMPlugin()
	{
        author = create("author", "IT-IS");
        // A missing bundle key yields the key wrapped in exclamation marks rather than an
        // exception, so the plugin still loads.
        description = create("description", Messages.getString("MeltHRMPlugin.description"));
        icon = create(ImmutableIcon.class, "icon", iconRaw);
        name = create("name", Messages.getString("MeltHRMPlugin.name"));
        type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
        id = create("id", ID);
        // The version is asked of PCR for this class and the stable ID at construction time, not
        // on each read.
        version = create("version", PCR.revisionOfProject(MeltHRMPlugin.class, ID));
	}
	
	@Override
    public Prop<Boolean> hasUserSettings()
    {
        return hasUserSettings;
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
		//Add HRM analysis viewer 
	    registry.registerView(HRMAnalysis.class, new JViewSource<HRMAnalysis>()
        {
            @Override
            public JView get(Reference<? extends HRMAnalysis> source)
            {
                // A new view is made by the factory each time the registry asks for one for an
                // analysis reference.
                return HRMAnalysisViewFactory.makeView(source);
            }
        });
	    
	    //Add HRM analysis itself
        AnalysisCompatibilityPredictorDefault acpd = new AnalysisCompatibilityPredictorDefault();
        // Both requirements are set before registration, so the predictor handed over already
        // limits the analysis to runs with a melt phase and a constant melt range.
        acpd.mustHave(PhaseType.MELT);
        acpd.mustHaveConstantMeltRange(true);
        // Name, description and icon are read from the current property values at load time.
        registry.registerAnalysis(
            new AnalysisSettingsFactoryDefault(name().get(), description().get(), icon.get(), 4500,
                HRMAnalysisSettings.class, AnalysisType.MANUAL, acpd));
        
        //Add type aliases to assist with finding analysis
        registry.alias("HRMAnalysis", HRMAnalysis.class);
        registry.alias("HRMAnalysisSettings", HRMAnalysisSettings.class);
        registry.alias("HRMAnalysisViewSettings", HRMAnalysisViewSettings.class);
        registry.alias("MeltNormalisationInterval", MeltNormalisationInterval.class);
        // The alias points at the default implementation class rather than the HRMGenotype
        // interface.
        registry.alias("HRMGenotype", HRMGenotypeDefault.class);
            
	}

	/**
	 * Left empty, so initialising the workspace adds nothing beyond what load registered.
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
