/*
 * Makes spectral data available as a manual analysis by registering a view factory, an analysis
 * settings factory and short class aliases with the workspace registry when load is called. Plugin
 * metadata (id, version, author, description, icon, name, type) is exposed as bean properties. Of
 * the lifecycle methods, only load does work. It reads the current name, description and icon
 * values once, at that moment, to build the settings factory.
 */
package com.norratro.pcr.analysis.spectra;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.spectra.impl.SpectraAnalysis;
import com.norratro.pcr.analysis.spectra.impl.SpectraAnalysisSettings;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.analysis.spectra.SpectraAnalysisViewFactory;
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
 * Plugin that registers the spectra view analysis for spectral data.
 */
public class SpectraPlugin extends BeanDefault implements Plugin {

    private static final int SPECTRA_VIEW_PRIORITY = 500;

    /**
     * Used both as the id property value and as the key for looking up this plugin's version.
     */
    private static final String ID = "plugin-itis-fso-spectraview";

    private final Prop<String> id = create("id", ID);
    public Prop<String> id() {
        return id;
    }

    /**
     * Version comes from the project revision lookup for this class and id, run once per instance.
     */
    private final Prop<Integer> version = create("version", PCR.revisionOfProject(
        SpectraPlugin.class, ID));
    public Prop<Integer> version() {
        return version;
    }
    
    private final Prop<String> author = create("author", "IT-IS");
    public Prop<String> author() {
        return author;
    }

    private final Prop<String> description = create("description",
        "Display of spectral data.");
    public Prop<String> description() {
        return description;
    }

    /**
     * Static, so the image is loaded once when the class initialises and shared by every plugin
     * instance.
     */
    private final static ImmutableIcon iconRaw = ImmutableIcon.fromImage(PCRIcons.getImage(
        IconFactory.IconSize.MEDIUM, "analysis", "spectrum"));

    private final Prop<ImmutableIcon> icon = create(ImmutableIcon.class, "icon", iconRaw);
    public Prop<ImmutableIcon> icon() {
        return icon;
    }

    private final Prop<String> name = create("name", "Spectra View");
    public Prop<String> name() {
        return name;
    }

    private final Prop<NamedAndIllustrated> type = create(NamedAndIllustrated.class, "type",
        TYPE_ANALYSIS);
    public Prop<NamedAndIllustrated> type() {
        return type;
    }
    
    public SpectraPlugin() {
    }

    @Override
    public void init(WorkspaceRegistryDefault wrd) {
    }

    /**
     * False matches applySettings doing nothing, since there are no user settings to apply.
     */
    private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
    public Prop<Boolean> hasUserSettings() {
        return hasUserSettings;
    }

    @Override
    public void applySettings() {

    }

    @Override
    public void load(WorkspaceRegistryDefault wrd) {

        // Each request for a view of a SpectraAnalysis reference is passed to the view factory,
        // which builds the view for that reference.
        wrd.registerView(SpectraAnalysis.class, new JViewSource<SpectraAnalysis>() {
            @Override
            public JView get(Reference<? extends SpectraAnalysis> ref) {
                return SpectraAnalysisViewFactory.makeView(ref);
            }
        });

        // The predictor is set to require spectral data and is handed to the settings factory
        // below.
        AnalysisCompatibilityPredictorDefault acpd = new AnalysisCompatibilityPredictorDefault();
        acpd.mustHaveSpectralData(true);

        // Name, description and icon are passed as their current values, so later changes to these
        // properties do not reach this registered factory.
        wrd.registerAnalysis(new AnalysisSettingsFactoryDefault(name().get(),
            description().get(), icon.get(), 5500,
            SpectraAnalysisSettings.class, AnalysisType.MANUAL, acpd));

        /*
         * Register short aliases for the analysis classes.
         */
        wrd.alias("SpectraAnalysis", SpectraAnalysis.class);
        // Lets the settings class be referred to by the short name instead of its full class name.
        wrd.alias("SpectraAnalysisSettings", SpectraAnalysisSettings.class);
    }

    @Override
    public void unload() {

    }

}
