/*
 * Describes the plugin that sets up the PCR application for the DUALO32 instrument type. Its
 * metadata is held in Prop fields, which are created in the constructor and returned by the
 * accessors. Calling load() configures the Real32 driver for that instrument type and registers
 * loaders for ".ppf" project files. It also names the driver's persistent data file and adds the
 * factory default dyes, all through static setters. Calling applySettings() writes four global PCR
 * settings, while init() and unload() do nothing.
 */
package com.norratro.pcr.dualo32;

import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.project.ProjectFileLoader;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;
import com.norratro.real32driver.Real32InstrumentType;
import com.norratro.real32driver.Real32InstrumentTypeProjectFilter;
import com.norratro.real32driver.Real32Plugin;

import java.util.ArrayList;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;

public class Dualo32Plugin extends BeanDefault implements Plugin {

    /**
     * Used both as the value of the id property and as the key passed to PCR.revisionOfProject to
     * work out the version number.
     */
    private static final String ID = "plugin-itis-dualo32";
    
    private final Prop<String> id;

    /**
     * Icon shown for this plugin
     */
    private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(PCRIcons.getImage(
        IconFactory.IconSize.MEDIUM, "instrument", "mygo"));

    private final Prop<String> author;
    private final Prop<String> description;
    private final Prop<ImmutableIcon> icon;
    private final Prop<String> name;
    private final Prop<NamedAndIllustrated> type;
    private final Prop<Integer> version;

    /**
     * This initializer runs before the constructor body, so this property is created before the
     * others. It is false, so the plugin reports that it has no user settings.
     */
    private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);

    /**
     * Each create call registers a named property on the bean with its default value, and the
     * accessors below return these same instances.
     */
    public Dualo32Plugin() {
        author = create("author", "Sample Devices");
        description = create("description", "Configuration for Dualo 32 instrument");
        icon = create(ImmutableIcon.class, "icon", iconRaw);
        name = create("name", "Dualo 32");
        type = create(NamedAndIllustrated.class, "type", TYPE_UTILITY);
        id = create("id", ID);
        version = create("version", PCR.revisionOfProject(Dualo32Plugin.class, ID));
    }

    /**
     * Left empty because all registration happens in load().
     */
    @Override
    public void init(WorkspaceRegistryDefault wrd) {

    }

    @Override
    public void unload() {
        // Do nothing
    }

    @Override
    public Prop<String> id() {
        return id;
    }

    @Override
    public void applySettings() {
        // These are global settings, so running this again just writes the same values. The dye
        // list is a new empty ArrayList on each call.
        PCR.settings().setShowRelativeQuantification(true);
        PCR.settings().setPermittedDyesForPTF(new ArrayList<>());
        PCR.settings().setEnablePerWellDyeDeconvolution(true);
        PCR.settings().setEnableAmplificationIndeterminateCalling(true);
    }

    @Override
    public void load(WorkspaceRegistryDefault wrd) {
        // The instrument type is set on the driver first, before any loaders or dyes are
        // registered.
        Real32Driver.setRequiredInstrumentType(Real32InstrumentType.DUALO32);

        // Both file types use the same ".ppf" extension, so only their descriptions and how their
        // loaders are built tell them apart.
        FileTypeDefault full = new FileTypeDefault(FileTypeDefault.ext("Experiment File", ".ppf"));
        FileTypeDefault template = new FileTypeDefault(FileTypeDefault.ext("Experiment File as Template", ".ppf"));

        // Set filter for project loader to only accept files which match the instrument
        Real32InstrumentTypeProjectFilter instrumentFilter = new Real32InstrumentTypeProjectFilter();
        // Only this full loader gets the instrument filter, so it accepts only files that match
        // the instrument. Its boolean argument is false, while the template loader's is true.
        ProjectFileLoader fullLoader = new ProjectFileLoader(PCR.getIOSystem(), full, false, instrumentFilter);
        ProjectFileLoader templateLoader = new ProjectFileLoader(PCR.getIOSystem(), template, true);

        // The template loader is registered only when the settings allow loading as a template.
        // The full loader is always registered.
        if(PCR.settings().canLoadAsTemplate())
            wrd.registerLoader(templateLoader);

        wrd.registerLoader(fullLoader);

        // File name used for the driver's persistent data
        Real32Plugin.setReal32DriverPersistentDataFileName("dualo32.drv");

        // Factory-specified default dyes
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("YakimaYellow",551));
        // Dyes built with makeDye have only the one wavelength given. HEX, FAM and VIC pass both
        // wavelength values directly to DyeDefault.
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("TAMRA",580));
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("ROX", 602));
        Real32Driver.addDefaultFactorySpecifiedDye(new DyeDefault("HEX", "HEX", "HEX", 530.0, 550.0));
        Real32Driver.addDefaultFactorySpecifiedDye(new DyeDefault("FAM", "FAM", "FAM", 500.0, 520.0));
        Real32Driver.addDefaultFactorySpecifiedDye(new DyeDefault("VIC", "VIC", "VIC", 530.0, 550.0));
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("LC705",705));
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("LC640",640));
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("FAM LyoKit",520));
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("ATTO490LS LyoKit",661));
        Real32Driver.addDefaultFactorySpecifiedDye(makeDye("ATTO490ls",661));
    }

    /**
     * The name is used for all three string arguments, and NaN is used for the first wavelength.
     * For example, makeDye("ROX", 602) is the same as new DyeDefault("ROX", "ROX", "ROX", NaN,
     * 602.0), with the int widened to a double.
     */
    private static DyeDefault makeDye(String name, double emissionWV) {
        return new DyeDefault(name, name, name, Double.NaN, emissionWV);
    }

    /**
     * Like the other accessors, this returns the Prop made in the constructor, not a copy.
     */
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

    @Override
    public Prop<Boolean> hasUserSettings() {
        return hasUserSettings;
    }
}
