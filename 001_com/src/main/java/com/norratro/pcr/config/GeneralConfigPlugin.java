/*
 * Plugin that owns a GeneralConfig bean, stores it as General.cfg in the workspace directory, and
 * registers it and an editing view with the workspace. init must run before unload, because init
 * records the file that unload writes to. When that file can be read, init replaces the default
 * config with its contents. load hooks the config, the tracking of its directory map and a view
 * factory into the workspace so other plugins can reach them. Descriptive props such as name, icon
 * and version are set in the constructor.
 */
package com.norratro.pcr.config;

import com.norratro.pcr.PCR;
import com.norratro.pcr.config.impl.GeneralConfigDefault;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.io.view.PathTracking;
import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.GeneralUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.Views;

/**
 * 
 *	Plugin for general config. data
 */
public class GeneralConfigPlugin extends BeanDefault implements Plugin {

	private static final Logger logger = GeneralUtils.logger(GeneralConfigPlugin.class);

	/**
	 * Serves both as the id prop value and as the key passed to revisionOfProject for the version.
	 */
	private static final String PLUGIN_ID = "plugin-itis-general-config";

	private final Prop<String> id;

	/**
	 * Built once for the class from the shared icon factory and handed to each instance's icon
	 * prop.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(Views
			.getIconFactory().getImage(IconFactory.IconSize.MEDIUM, "categories",
					"preferences-system"));

	private static final String PERSISTENT_DATA_NAME = "General.cfg";
	
	/**
	 * Plugin version
	 */
	private final Prop<Integer> version;

	/**
	 * Plugin author
	 */
	private final Prop<String> author;

	/**
	 * Plugin description
	 */
	private final Prop<String> description;

	/**
	 * Icon for plugin
	 */
	private final Prop<ImmutableIcon> icon;

	/**
	 * Name of plugin
	 */
	private final Prop<String> name;

	/**
	 * Type of plugin (what it extends)
	 */
	private final Prop<NamedAndIllustrated> type;

	/**
	 * True if has user settings
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings",
			true);

	/**
	 * File to save the persistent data to
	 */
	private File persistentDataFile;

	/**
	 * Field initialisers, including generalConfig below, run before this body, so generalConfig
	 * already holds a GeneralConfigDefault when the directories prop is built from it.
	 */
	public GeneralConfigPlugin() {
		author = create("author", "IT-IS");
		description = create("description", Messages.getString("GeneralConfigPlugin.description")); //$NON-NLS-1$ //$NON-NLS-2$
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", Messages.getString("GeneralConfigPlugin.name")); //$NON-NLS-1$ //$NON-NLS-2$
		type = create(NamedAndIllustrated.class, "type",
				Plugin.TYPE_UTILITY);
		id = create("id", PLUGIN_ID);
		version = create("version", PCR.revisionOfProject(GeneralConfigPlugin.class, PLUGIN_ID));
		// Built from a reference to the generalConfig prop rather than to its current value, and
		// handed to PathTracking, which load registers with the workspace.
		Prop<CMap<String, String>> directories = 
			PathPropBuilder.editableMapFromRef(String.class, String.class, 
					ReferenceDefault.create(generalConfig))
				.to(GeneralConfig.toDirectories);
		
		pathTracking = new PathTracking(directories);
		
	}

	/**
	 * Config.
	 */
	private final Prop<GeneralConfig> generalConfig = editable(
			GeneralConfig.class, "generalConfig", new GeneralConfigDefault());

	/**
	 * Assigned once in the constructor and handed to the workspace in load.
	 */
	private final PathTracking pathTracking;
	

	/**
	 * @return config
	 */
	public Prop<GeneralConfig> generalConfig() {
		return generalConfig;
	}

	@Override
	public void load(WorkspaceRegistryDefault workspace) {

		workspace.registerView(GeneralConfigPlugin.class,
				new JViewSource<GeneralConfigPlugin>() {

					@Override
					public JView get(Reference<? extends GeneralConfigPlugin> ref) {
						return GeneralConfigPluginViewFactory.makeView(ref);
					}
				});
		
		workspace.alias("GeneralConfig", GeneralConfigDefault.class); //$NON-NLS-1$
		
		//register this GeneralConfig so that other plugins can access it
		workspace.registerGeneralConfig(generalConfig);
		
		//register path tracking for directories with workspace
		workspace.registerPathTracking(pathTracking);
		
	}

	@Override
	public void applySettings() {
	}

	@Override
	public Prop<String> id() {
		return id;
	}

	/**
	 * Writes to a temporary file first and only then copies it over persistentDataFile, so a write
	 * that throws leaves the earlier General.cfg untouched. An IOException is logged, not
	 * rethrown.
	 */
	@Override
	public void unload() {
		// Save using Iosystem
		try {
			File temp = File.createTempFile("temporaryGeneralConfigFile", ".cfg");
			PCR.getIOSystem().write(generalConfig().get(),
					new FileOutputStream(temp));
			GeneralUtils.copyFile(temp, persistentDataFile);
			temp.delete();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Failed to save general config. data", e);
		}
	}

	@Override
	public void init(WorkspaceRegistryDefault workspace) {
		// Load from file if possible
		File workspaceDir = workspace.dir();
		// Note persistent file - nice to know for saving later
		persistentDataFile = new File(workspaceDir,
				PERSISTENT_DATA_NAME);
		// Read from file if it exists
		if (persistentDataFile.exists()) {
			// Read from file
			try {
				// Whatever the IO system reads is cast to GeneralConfig; an IOException skips the
				// set and leaves the current config in place.
				GeneralConfig config = (GeneralConfig) PCR.getIOSystem().read(
						persistentDataFile);
				// Put the config in the property.
				generalConfig.set(config);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If generalConfig still null, revert to default settings
		if (generalConfig.get() == null) {
			// Covers a read that stored null, so generalConfig().get() is non-null once init
			// returns.
			generalConfig.set(new GeneralConfigDefault());
		}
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
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}
	
	/**
	 * Path step for 'General Config' in this plugin
	 */
	public static final PathStep<GeneralConfigPlugin, GeneralConfig> toGeneralConfig = 
		new PathStep<GeneralConfigPlugin, GeneralConfig>()
	{

		// Lets other code build props that follow a plugin reference to its config, as
		// GeneralConfigPluginViewFactory does.
		@Override
		public Prop<GeneralConfig> transform(GeneralConfigPlugin input) {
			return input.generalConfig();
		}
		
	};

}
