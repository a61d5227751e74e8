/*
 * Contributes the About view as a plugin, describing itself through the same property set as other
 * plugins. load registers a view source, so that any view requested for this plugin class is built
 * by Dualo32R2AboutPluginViewFactory.makeView from the caller's reference. init, unload and
 * applySettings do nothing.
 */
package com.norratro.pcr.dualo32.about;

import com.norratro.pcr.PCR;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import javax.swing.ImageIcon;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;

public class Dualo32R2AboutPlugin extends BeanDefault implements Plugin {

	private static final String ID = "plugin-itis-dualo32-r2-about";
	
	private final Prop<String> id;

	/**
	 * Loaded once when the class initializes, resolving PluginIcon.png relative to the view
	 * factory class, which is in this same package.
	 */
	static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(new ImageIcon(Dualo32R2AboutPluginViewFactory.class.getResource("PluginIcon.png")).getImage());

	private final Prop<Integer> version;

	private final Prop<String> author;

	private final Prop<String> description;

	private final Prop<ImmutableIcon> icon;

	private final Prop<String> name;

	private final Prop<NamedAndIllustrated> type;
	
	public Dualo32R2AboutPlugin() {
		author = create("author", "Northwind Instruments");
		description = create("description", "'About' dialog for Dualo 32 R2 PCR software.");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "About");
		type = create(NamedAndIllustrated.class, "type", Plugin.TYPE_UTILITY);
		id = create("id", ID);
		version = create("version", com.norratro.pcr.PCR.revisionOfProject(Dualo32R2AboutPlugin.class, ID));
		
	}

	/**
	 * @return the id
	 */
	public Prop<String> id() {
		return id;
	}

	@Override
	public void load(WorkspaceRegistryDefault arRegistry) {
		// The anonymous source holds no state; each get call builds a fresh view from the
		// reference it is given.
		arRegistry.registerView(Dualo32R2AboutPlugin.class,  new JViewSource<Dualo32R2AboutPlugin>() {
			public JView get(Reference<? extends Dualo32R2AboutPlugin> aReference) {
				return Dualo32R2AboutPluginViewFactory.makeView(aReference);
			}				
		});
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
	 * This reports true, unlike the instrument configuration plugin. As a field initializer, it is
	 * created before the constructor body runs.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", true);
	
	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}

	@Override
	public void applySettings() {
	}
}
