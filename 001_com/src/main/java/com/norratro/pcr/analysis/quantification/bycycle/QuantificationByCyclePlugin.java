/*
 * Describes the model-based quantification-by-cycle analysis plugin to the plugin framework. The
 * constructor fills each descriptive Prop with a fixed value, including a version looked up from
 * the project revision for this class and ID. The accessors return those Props. Unlike the utility
 * quantification plugin, this one registers nothing: init, load, unload and applySettings are all
 * empty, so it only supplies metadata.
 */
package com.norratro.pcr.analysis.quantification.bycycle;

import com.norratro.pcr.PCR;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;

public class QuantificationByCyclePlugin extends BeanDefault implements Plugin {
	
	/**
	 * Used both as the id Prop value and as the key for the version's revision lookup.
	 */
	private final static String ID = "plugin-itis-quantification-by-cycle";

	private final Prop<String> id;

	/**
	 * Loaded once per class and shared by every instance's icon Prop.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "modelamp")
			);

	private final Prop<Integer> version;

	private final Prop<String> author;

	private final Prop<String> description;

	private final Prop<ImmutableIcon> icon;

	private final Prop<String> name;

	private final Prop<NamedAndIllustrated> type;
	
	/**
	 * Created in the field initializer, before the constructor body runs; false means there are no
	 * user settings.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	
	@Override
	public Prop<Boolean> hasUserSettings() {
		return this.hasUserSettings;
	}

	
	/**
	 * Type is set to the analysis category, not the utility category used by the plain
	 * quantification plugin.
	 */
	public QuantificationByCyclePlugin() {
		author = create("author", "Example Labs");
		description = create("description", 
				"Enables model-based quantification by cycle.");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Auto quant. by cycle");
		type = create(NamedAndIllustrated.class, "type", Plugin.TYPE_ANALYSIS);
		id = create("id", ID);
		version = create("version", PCR.revisionOfProject(QuantificationByCyclePlugin.class, ID));
	}
	
	@Override
	public Prop<String> id() {
		return this.id;
	}

	@Override
	public Prop<Integer> version() {
		return this.version;
	}

	@Override
	public void init(WorkspaceRegistryDefault reg) {
	}

	
	/**
	 * No aliases or other registrations are made, unlike the plain quantification plugin's load.
	 */
	@Override
	public void load(WorkspaceRegistryDefault reg) {
	}

	@Override
	public void unload() {
	}




	@Override
	public Prop<String> author() {
		return this.author;
	}


	@Override
	public Prop<String> description() {
		return this.description;
	}


	@Override
	public Prop<ImmutableIcon> icon() {
		return this.icon;
	}


	@Override
	public Prop<String> name() {
		return this.name;
	}


	@Override
	public Prop<NamedAndIllustrated> type() {
		return this.type;
	}

	@Override
	public void applySettings() {
		
	}


}
