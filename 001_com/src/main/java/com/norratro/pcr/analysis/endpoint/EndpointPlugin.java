package com.norratro.pcr.analysis.endpoint;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.endpoint.impl.EndpointAnalysis;
import com.norratro.pcr.analysis.endpoint.impl.EndpointAnalysisSettings;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.view.analysis.endpoint.EndpointAnalysisViews;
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

/**
 * Representation of the endpoint analysis plugin, which provides data required
 * by the plugin system to interact with the endpoint analysis.
 */
public class EndpointPlugin extends BeanDefault implements Plugin {
	/**
	 * Used both as the plugin id and to look up the project revision for the version property.
	 */
	private static final String ID = "plugin-itis-endpoint";
	
	/**
	 * Whether the plugin has user settings.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);
	
	private static final int MANUAL_ENDPOINT_PRIORITY = 500;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}
	
	/**
	 * Icon image used for the icon property.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "endpoint"));

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.Plugin
	 *      #version()
	 */
	private final Prop<Integer> version;
	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #author()
	 */
	private final Prop<String> author;
	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #description()
	 */
	private final Prop<String> description;
	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #icon()
	 */
	private final Prop<ImmutableIcon> icon;
	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #name()
	 */
	private final Prop<String> name;
	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #type()
	 */
	private final Prop<NamedAndIllustrated> type;
	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.Plugin
	 *      #id()
	 */
	private final Prop<String> id;

	/**
	 * Constructs an EndpointPlugin with default name, description and icon.
	 */
	public EndpointPlugin() {
		author = create("author", "IT-IS");
		description = create("description", Messages.getString("EndpointPlugin.description"));
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", Messages.getString("EndpointPlugin.name"));
		type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		id = create("id", ID);
		// Version comes from the project revision looked up for this class and id, not from a
		// constant.
		version = create("version", PCR.revisionOfProject(EndpointPlugin.class, ID));
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.Plugin
	 *      #id()
	 */
	@Override
	public Prop<String> id() {
		return id;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.Plugin
	 *      #load(WorkspaceRegistryDefault)
	 */
	@Override
	public void load(WorkspaceRegistryDefault reg) {
		// Register the endpoint analysis view
		reg.registerView(EndpointAnalysis.class, new JViewSource<EndpointAnalysis>() {
			@Override
			public JView get(Reference<? extends EndpointAnalysis> ref) {
				// Each analysis reference gets its own view built by the endpoint views factory.
				return EndpointAnalysisViews.makeView(ref);
			}
		});

		// The analysis is offered only for profiles with a cycle phase and at least two targets.
		AnalysisCompatibilityPredictorDefault analysisCompatibility = new AnalysisCompatibilityPredictorDefault();
		analysisCompatibility.mustHave(PhaseType.CYCLE);
		analysisCompatibility.mustHaveAtLeastNTargets(2);
		// 3500 is passed as this factory's numeric parameter; MANUAL marks it as a user-started
		// analysis.
		reg.registerAnalysis(new AnalysisSettingsFactoryDefault(
				name().get(),
				description().get(),
				icon.get(),
				3500,
				EndpointAnalysisSettings.class,
				AnalysisType.MANUAL,
				analysisCompatibility
		));
		
		// Register aliases
		reg.alias("EndpointAnalysis", EndpointAnalysis.class);
		// Aliases give short names to the analysis and settings classes; renaming them affects
		// anything that refers to these names.
		reg.alias("EndpointAnalysisSettings", EndpointAnalysisSettings.class);
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.Plugin
	 *      #unload()
	 */
	@Override
	public void unload() {
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.Plugin
	 *      #applySettings()
	 */
	@Override
	public void applySettings() {
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.Plugin
	 *      #version()
	 */
	@Override
	public Prop<Integer> version() {
		return version;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #author()
	 */
	@Override
	public Prop<String> author() {
		return author;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #description()
	 */
	@Override
	public Prop<String> description() {
		return description;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #icon()
	 */
	@Override
	public Prop<ImmutableIcon> icon() {
		return icon;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #name()
	 */
	@Override
	public Prop<String> name() {
		return name;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see com.norratro.plugin.NamedAndIllustrated
	 *      #type()
	 */
	@Override
	public Prop<NamedAndIllustrated> type() {
		return type;
	}

	@Override
	public void init(WorkspaceRegistryDefault reg) {
	}
}
