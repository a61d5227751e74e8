/*
 * Plugin that describes itself through bean properties and supplies the user-interface views for
 * project and workspace objects. The constructor creates each metadata property once. The version
 * comes from the project revision looked up with the plugin id. On load it installs color
 * overrides and registers one view source for default projects and one for default workspaces with
 * the registry. Only load has effects; init, unload and applySettings do nothing.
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

public class Dualo32ViewsPlugin extends BeanDefault implements Plugin
{
	/**
	 * Used both as the id property value and as the key for the revision lookup in the
	 * constructor.
	 */
	private static final String ID = "plugin-itis-dualo32-views";
	private final Prop<String> id;
	/**
	 * Static, so the image is loaded once per class and shared by every instance's icon property.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "instrument", "mygo"));

	/**
	 * Set at declaration, before the constructor body runs; false reports that there are no user
	 * settings to apply.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	@Override
	public Prop<Boolean> hasUserSettings()
	{
		return hasUserSettings;
	}

	public Dualo32ViewsPlugin()
	{
		author = create("author", "Example Works");
		description = create("description", "Provides Views (User Interface) for Dualo 32 instrument");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Dualo 32 Views");
		type = create(NamedAndIllustrated.class, "type", TYPE_VIEWS);
		id = create("id", ID);
		version = create("version", PCR.revisionOfProject(Dualo32ViewsPlugin.class, ID));
	}
	
	/* (non-Javadoc)
	 * @see com.norratro.plugin.Plugin#id()
	 */
	@Override
	public Prop<String> id()
	{
		return id;
	}

	/* (non-Javadoc)
	 * @see com.norratro.plugin.Plugin#load(com.norratro.plugin.WorkspaceRegistryDefault)
	 */
	@Override
	public void load(WorkspaceRegistryDefault wrd)
	{
		// Override some colors
		PotatoColors.installColors();
		
		// Project views come from a shared factory source, while workspace views come from the
		// anonymous source below.
		wrd.registerView(ProjectDefault.class, PotatoProjectViewFactory.source());
		wrd.registerView(WorkspaceDefault.class, new JViewSource<Workspace>()
		{
			@Override
			public JView get(Reference<? extends Workspace> target)
			{
				// Builds a new view for each reference and fetches the IO system on each call
				// rather than once at load.
				return PotatoWorkspaceViewFactory.makeView(target, PCR.getIOSystem());
			}
		});
	}

	
	private final Prop<Integer> version;
	@Override
	public Prop<Integer> version()
	{
		return version;
	}

	@Override
	public void init(WorkspaceRegistryDefault wrd)
	{
		// Do nothing
	}
	
	private final Prop<String> author;
	@Override
	public Prop<String> author()
	{
		return author;
	}

	private final Prop<String> description;
	@Override
	public Prop<String> description()
	{
		return description;
	}

	private final Prop<ImmutableIcon> icon;
	@Override
	public Prop<ImmutableIcon> icon()
	{
		return icon;
	}

	private final Prop<String> name;
	@Override
	public Prop<String> name()
	{
		return name;
	}

	private final Prop<NamedAndIllustrated> type;
	@Override
	public Prop<NamedAndIllustrated> type()
	{
		return type;
	}

	@Override
	public void unload()
	{
		// Do nothing
	}

	@Override
	public void applySettings()
	{
		// Do nothing
	}
}
