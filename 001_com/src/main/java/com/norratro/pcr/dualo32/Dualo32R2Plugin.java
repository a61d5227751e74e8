/*
 * Configures the shared PCR application for one instrument variant. Its properties describe it to
 * the plugin framework. load restricts the Real32 driver to one instrument type, registers project
 * file loaders in the workspace registry, sets the driver's data file name and adds the factory
 * dyes. applySettings forces several application settings on. load works through static setters of
 * Real32Driver and Real32Plugin, so it changes process-wide state rather than anything this object
 * holds, while init and unload do nothing.
 */
package com.norratro.pcr.dualo32;

import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.dye.Dye;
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

public class Dualo32R2Plugin extends BeanDefault implements Plugin {

	private static final String ID = "plugin-itis-dualo32-r2";
	
	private final Prop<String> id;

	private static final ImmutableIcon iconRaw = 
			ImmutableIcon.fromImage(
					PCRIcons.getImage(
							IconFactory.IconSize.MEDIUM, 
							"instrument", "mygo"));

	private final Prop<Integer> version;

	private final Prop<String> author;

	private final Prop<String> description;

	private final Prop<ImmutableIcon> icon;

	private final Prop<String> name;

	private final Prop<NamedAndIllustrated> type;
	
	public Dualo32R2Plugin() {
		author = create("author", "Northwind Instruments");
		description = create("description", "Configuration for Dualo 32 R2 instrument");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Dualo 32 R2");
		type = create(NamedAndIllustrated.class, "type", Plugin.TYPE_UTILITY);
		id = create("id", ID);
		// The version is not a fixed number; it comes from PCR.revisionOfProject for this class
		// and plugin ID.
		version = create("version", com.norratro.pcr.PCR.revisionOfProject(Dualo32R2Plugin.class, ID));
	}

	/**
	 * @return the id
	 */
	public Prop<String> id() {
		return id;
	}

	@Override
	public void load(WorkspaceRegistryDefault arRegistry) {
		// The instrument type is set first, before any loaders or dyes are configured.
		Real32Driver.setRequiredInstrumentType(Real32InstrumentType.DUALO32);
		
		// Create the types of file loaders we need
		FileTypeDefault projectFiles = new FileTypeDefault(
				FileTypeDefault.ext("Experiment File", ".ppf"));
		// This uses the same .ppf extension as projectFiles. The two file types differ only in
		// their description and in the loader flag below, which is true for the template loader
		// and false for the normal one.
		FileTypeDefault projectFilesAsTemplate = new FileTypeDefault(
				FileTypeDefault.ext("Experiment File as Template", ".ppf"));
		// Only the normal project loader gets this filter; the template loader is built without
		// one.
		Real32InstrumentTypeProjectFilter filter = new Real32InstrumentTypeProjectFilter();
		ProjectFileLoader projectLoader =
				new ProjectFileLoader(PCR.getIOSystem(), projectFiles, false, filter);
		ProjectFileLoader projectAsTemplateLoader =
				new ProjectFileLoader(PCR.getIOSystem(), projectFilesAsTemplate, true);
		
		// Register the loaders (the template loader only if the settings allow it)
		if(PCR.settings().canLoadAsTemplate()) {
			// When allowed, the template loader is registered before the normal loader for the
			// same extension.
			arRegistry.registerLoader(projectAsTemplateLoader);
		}
		arRegistry.registerLoader(projectLoader);
		
		// Set up persistent file name for Real32 driver
		Real32Plugin.setReal32DriverPersistentDataFileName("dualo32r2.drv");
		
		/*
		 *  Configure dyes available
		 */
		
		// Default dyes
		Real32Driver.addDefaultFactorySpecifiedDye(makeDye("YakimaYellow", 551));
		Real32Driver.addDefaultFactorySpecifiedDye(makeDye("TAMRA",        580));
		Real32Driver.addDefaultFactorySpecifiedDye(makeDye("ROX",          602));
		// These four dyes pass both numeric values explicitly, whereas the three makeDye entries
		// above leave the first value as NaN.
		Real32Driver.addDefaultFactorySpecifiedDye(new DyeDefault("HEX", "HEX", "HEX", 530.0, 550.0));
		Real32Driver.addDefaultFactorySpecifiedDye(new DyeDefault("FAM", "FAM", "FAM", 500.0, 520.0));
		Real32Driver.addDefaultFactorySpecifiedDye(new DyeDefault("VIC", "VIC", "VIC", 530.0, 550.0));
		Real32Driver.addDefaultFactorySpecifiedDye(new DyeDefault("Cy5", "Cy5", "Cy5", 650.0, 670.0));
		
	}

	@Override
	public void init(WorkspaceRegistryDefault arRegistry) {
		// no operation
	}

	@Override
	public void unload() {
		// no operation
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
		
	/**
	 * Builds a dye whose three name fields all hold the given name, with NaN as the first numeric
	 * value and the wavelength as the second. For example, makeDye("ROX", 602) passes the same
	 * arguments as new DyeDefault("ROX", "ROX", "ROX", NaN, 602.0).
	 */
	private static DyeDefault makeDye(String name, double wavelengthNm) {
		return new DyeDefault(name, name, name, Double.NaN, wavelengthNm);		
	}
	
	/**
	 * Although declared after the constructor, this is a field initializer, so it is created
	 * before the constructor body's create calls run.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	
	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}

	/**
	 * Each call writes the same fixed values into PCR.settings(), so applying it again leaves the
	 * same state.
	 */
	@Override
	public void applySettings() {
		// Ensure that relative quantification is turned on and that
		// no dye subsets are permitted for PTF files
		PCR.settings().setShowRelativeQuantification(true);
		PCR.settings().setPermittedDyesForPTF(new ArrayList<Dye>());
		// Enable per-well dye deconvolution
		PCR.settings().setEnablePerWellDyeDeconvolution(true);
		// Enable indeterminate calling
		PCR.settings().setEnableAmplificationIndeterminateCalling(true);
	}
}
