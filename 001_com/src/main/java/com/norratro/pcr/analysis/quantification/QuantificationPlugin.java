/*
 * Describes the quantification utility plugin to the plugin framework. The constructor fills each
 * descriptive Prop with a fixed value, and the accessors return those same Props. The version is
 * looked up from the project revision for this class and ID. The only hook that acts is load,
 * which registers three quantification classes under short alias names in the workspace registry;
 * init, unload and applySettings do nothing.
 */
package com.norratro.pcr.analysis.quantification;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.quantification.impl.EfficiencyQuantifier;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisViewSettings;
import com.norratro.pcr.analysis.quantification.impl.StandardsQuantifier;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;

public class QuantificationPlugin extends BeanDefault implements Plugin {
	
	/**
	 * Serves both as the value of the id Prop and as the key for the revision lookup that sets the
	 * version.
	 */
	private final static String ID = "plugin-itis-quantification";

	private final Prop<String> id;

	/**
	 * Built once when the class loads, so every instance's icon Prop starts from the same icon.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "spectrum")
			);

	private final Prop<Integer> version;

	private final Prop<String> author;

	private final Prop<String> description;

	private final Prop<ImmutableIcon> icon;

	private final Prop<String> name;

	private final Prop<NamedAndIllustrated> type;

	/**
	 * Created in the field initializer, so it exists before the constructor body runs; false means
	 * the plugin offers no user settings.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	
	@Override
	public Prop<Boolean> hasUserSettings() {
		return this.hasUserSettings;
	}

	public QuantificationPlugin() {
		author = create("author", "Example Labs");
		description = create("description", 
				"Provides utility functions for quantification analysis.");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Quantification");
		type = create(NamedAndIllustrated.class, "type", Plugin.TYPE_UTILITY);
		id = create("id", ID);
		// The version comes from the project revision for this class and ID rather than from a
		// literal.
		version = create("version", PCR.revisionOfProject(QuantificationPlugin.class, ID));
	}
	
	@Override
	public Prop<String> id() {
		return this.id;
	}
	
	@Override
	public void load(WorkspaceRegistryDefault reg) {
		// Class aliases
		reg.alias("EfficiencyQuantifier", EfficiencyQuantifier.class);
		// Each alias maps a plain name to its class, so code that looks up these names must use
		// the exact strings given here.
		reg.alias("QAnalysisViewSettings", QAnalysisViewSettings.class);
		reg.alias("StandardsQuantifier", StandardsQuantifier.class);
	}

	/**
	 * Aliases are registered in load, so init has no work to do.
	 */
	@Override
	public void init(WorkspaceRegistryDefault reg) {
		// Nothing to initialise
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
	public void unload() {
		// Nothing to do here
	}

	@Override
	public Prop<Integer> version() {
		return this.version;
	}

	@Override
	public void applySettings() {
		
	}

}
