/*
 * Plugin that exposes fixed metadata for the full spectrum optics features as properties. When
 * loaded, it registers a converter for FSO acquisitions and short aliases for the FSO classes. It
 * has no user settings, and init, unload and applySettings do nothing.
 */
package com.norratro.fso;

import com.norratro.fso.impl.LinearSpectralWavelengths;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitionsIO;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;

public class FSOPlugin extends BeanDefault implements Plugin {

	// Versioning for this plugin
	private static final String ID = "plugin-itis-fso";
	private final Prop<String> id;
	
	/**
	 * Built once from the medium "analysis"/"spectrum" image and shared by every plugin instance.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "spectrum"));
	
	private final Prop<Integer> version;
	private final Prop<String> author;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> icon;
	private final Prop<String> name;
	private final Prop<NamedAndIllustrated> type;
	/**
	 * Always false, matching the empty applySettings.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	
	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}
	
	public FSOPlugin() {
		author = create("author", "Northwind");
		description = create("description", "Provides utility functions for Northwind spectral instruments.");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Full Spectrum Optics");
		type = create(NamedAndIllustrated.class, "type", TYPE_UTILITY);
		id = create("id", ID);
		// The revision is looked up by this class together with the plugin id constant.
		version = create("version", PCR.revisionOfProject(FSOPlugin.class, ID));
	}
	
	@Override
	public Prop<String> id() {
		return id;
	}

	@Override
	public void load(WorkspaceRegistryDefault wrd) {
		// The converter and aliases let workspace data name these classes by short names, for
		// example "FSODyeCalibration".
		wrd.registerConverter(FSOAcquisitionsIO.converter());
		wrd.alias("FSOAcquisitions", FSOAcquisitions.class);
		wrd.alias("LinearSpectralWavelengths", LinearSpectralWavelengths.class);
		wrd.alias("FSODyeCalibration", FSODyeCalibration.class);
		wrd.alias("WellSpectrum", WellSpectrum.class);
	}

	@Override
	public void init(WorkspaceRegistryDefault wrd) {
		// Ignore
	}

	@Override
	public void unload() {
		// Ignore 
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
	public Prop<Integer> version() {
		return version;
	}

	@Override
	public void applySettings() {
		// Ignore
	}
}
