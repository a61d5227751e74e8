/*
 * Publishes fixed descriptive metadata for a plugin that adds Potato phase templates. Each
 * metadata value is a Prop created through BeanDefault.create; the plugin's own settings flag is
 * set when the field is declared, and the rest are set in the constructor. When load is called, it
 * asks PotatoPhases for seven freshly built phases and registers each one with the workspace
 * registry. init, unload and applySettings do nothing, so the only registry change is the one made
 * in load.
 */
package com.norratro.pcr.phases;

import com.norratro.pcr.PCR;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.potato.view.PotatoPhases;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;

/**
 * Plugin implementation registering default phase types for Potato
 * instruments, including melts.
 * <br><br>
 * The phases are defined in {@link PotatoPhases}.
 */
public class PotatoPhasesPlugin extends BeanDefault implements Plugin {
	private static final String ID = "plugin-itis-phases-potato";
	private final Prop<String> id;
	/**
	 * Built once when the class loads and shared by every instance; the constructor only wraps it
	 * in the icon Prop.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM,
					"instrument", "mygo"));
	private final Prop<Integer> version;
	private final Prop<String> author;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> icon;
	private final Prop<String> name;
	private final Prop<NamedAndIllustrated> type;
	/**
	 * Initialised in the field declaration, so it already exists before the constructor body runs;
	 * false matches applySettings doing nothing.
	 */
	private final Prop<Boolean> hasUserSettings =
			create("hasUserSettings", false);

	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}
	
	public PotatoPhasesPlugin() {
		
		author = create("author", "IT-IS");
		description = create("description",
				"Provides phases for Potato instruments, with melts");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Potato Phases With Melts");
		type = create(NamedAndIllustrated.class, "type", TYPE_VIEWS);
		id = create("id", ID);
		// The revision is looked up by this class together with ID, so the ID string is also the
		// key into the project revision data.
		version = create("version", PCR.revisionOfProject(PotatoPhasesPlugin.class, ID));
	}
	
	@Override
	public Prop<String> id() {
		return id;
	}
	
	@Override
	public void load(WorkspaceRegistryDefault wrd) {
		wrd.registerPhase(PotatoPhases.hold());
		wrd.registerPhase(PotatoPhases.twoStageCycling());
		wrd.registerPhase(PotatoPhases.threeStageCycling());
		wrd.registerPhase(PotatoPhases.touchdown());
		wrd.registerPhase(PotatoPhases.preMeltHold());
		wrd.registerPhase(PotatoPhases.melt());
		wrd.registerPhase(PotatoPhases.hrm());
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
	
	@Override
	public void init(WorkspaceRegistryDefault wrd) {
		// nothing to do here
	}
	
	@Override
	public void unload() {
		// nothing to do here	
	}

	@Override
	public void applySettings() {
		// nothing to do here	
	}
}
