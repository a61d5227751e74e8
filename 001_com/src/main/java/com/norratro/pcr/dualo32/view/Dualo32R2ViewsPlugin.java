/*
 * Supplies the user-interface views for the Dualo 32 R2 instrument as a plugin, plus descriptive
 * metadata exposed as properties. The constructor fills every metadata property, and the version
 * is looked up from PCR using this class and the plugin ID. Only load does work: it installs the
 * colour set, then registers a project view source and a workspace view source with the registry.
 * init, unload and applySettings do nothing.
 */
package com.norratro.pcr.dualo32.view;

import com.norratro.pcr.PCR;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.potato.view.PotatoColors;
import com.norratro.pcr.potato.view.PotatoProjectViewFactory;
import com.norratro.pcr.potato.view.PotatoWorkspaceViewFactory;
import com.norratro.pcr.project.impl.ProjectDefault;
import com.norratro.pcr.workspace.Workspace;
import com.norratro.pcr.workspace.impl.WorkspaceDefault;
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

public class Dualo32R2ViewsPlugin extends BeanDefault implements Plugin {

	/**
	 * The same ID is both the id property and the key for the revision lookup in the constructor,
	 * so changing it changes both.
	 */
	private static final String ID = "plugin-itis-dualo32-r2-views";
	private final Prop<String> id;

	/**
	 * Built once when the class loads and shared by every instance as the default value of the
	 * icon property.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(PCRIcons.getImage(
			IconFactory.IconSize.MEDIUM, "instrument", "mygo"));

	private final Prop<Integer> version;

	private final Prop<String> author;

	private final Prop<String> description;

	private final Prop<ImmutableIcon> icon;

	private final Prop<String> name;

	private final Prop<NamedAndIllustrated> type;

	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);

	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}

	public Dualo32R2ViewsPlugin() {
		super();
		author = create("author", "IT-IS");
		description = create("description", "Provides Views (User Interface) for Dualo 32 R2"
				+ " instrument");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Dualo 32 R2 Views");
		type = create(NamedAndIllustrated.class, "type", TYPE_VIEWS);

		id = create("id", ID);

		// The revision depends on both the class and ID, so the version property reflects whatever
		// PCR reports for that pair.
		Integer val = PCR.revisionOfProject(Dualo32R2ViewsPlugin.class, ID);
		version = create("version", val);

	}

	@Override
	public Prop<String> id() {
		return id;
	}

	/**
	 * All registration is left to load; init has no effect on the registry.
	 */
	public void init(WorkspaceRegistryDefault registry) {
		// Intentionally empty
	}

	public void load(WorkspaceRegistryDefault registry) {
		// Set up the colours
		PotatoColors.installColors();

		// Register views
		registry.<ProjectDefault>registerView(ProjectDefault.class, PotatoProjectViewFactory.source());
		// Workspace views are built on demand: each get call makes a new view from the reference
		// and the IO system fetched at that moment, not at load time.
		registry.<WorkspaceDefault>registerView(WorkspaceDefault.class, new JViewSource<Workspace>() {
			public JView get(Reference<? extends Workspace> ref) {
				return PotatoWorkspaceViewFactory.makeView(ref, PCR.getIOSystem());
			}

		});
	}

	public void unload() {
		// Nothing to do

	}

	public void applySettings() {
		// Nothing to do

	}

	public Prop<Integer> version() {
		return version;
	}

	public Prop<String> author() {
		return author;
	}

	public Prop<String> description() {
		return description;
	}

	public Prop<ImmutableIcon> icon() {
		return icon;
	}

	public Prop<String> name() {
		return name;
	}

	public Prop<NamedAndIllustrated> type() {
		return type;
	}

}
