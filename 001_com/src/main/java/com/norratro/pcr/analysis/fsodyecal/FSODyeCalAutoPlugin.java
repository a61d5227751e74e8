/*
 * Makes the automatic FSO dye calibration analysis available as a plugin. The constructor fills
 * the descriptive properties from Messages and PCR. load, entirely on the calling thread,
 * registers a view factory for FSODyeCalAnalysisAuto, an AUTOMATIC analysis settings factory
 * carrying compatibility conditions, and four class aliases. init, unload and applySettings do
 * nothing, and hasUserSettings stays false.
 */
package com.norratro.pcr.analysis.fsodyecal;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisCompatibilityPredictorDefault;
import com.norratro.pcr.analysis.AnalysisSettingsFactoryDefault;
import com.norratro.pcr.analysis.AnalysisType;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalAnalysisAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalAnalysisSettingsAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalWellAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.TubeBleachCorrection;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.view.analysis.fsodyecal.FSODyeCalAnalysisViewFactoryAuto;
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
 * Plugin to run FSO dye calibration analysis
 */
public class FSODyeCalAutoPlugin extends BeanDefault implements Plugin {
	/**
	 * Used both as the id property value and as the key for the version lookup.
	 */
	private static final String ID = "plugin-itis-fso-dyecalibration-auto";
	private final Prop<String> id;
	private static final ImmutableIcon iconRaw = ImmutableIcon.fromImage(
			PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "spectrum"));
	private final Prop<Integer> version;
	private final Prop<String> author;
	private final Prop<String> description;
	private final Prop<ImmutableIcon> icon;
	private final Prop<String> name;
	private final Prop<NamedAndIllustrated> type;
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings",
			false);

	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}

	/**
	 * A missing bundle key leaves the name or description as the key between exclamation marks.
	 */
	public FSODyeCalAutoPlugin() {
		author = create("author", "IT-IS");
		description = create("description", Messages
				.getString("FSODyeCalAutoPlugin.description"));
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name",
				Messages.getString("FSODyeCalAutoPlugin.name"));
		type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);
		id = create("id", ID);
		version = create("version", PCR.revisionOfProject(FSODyeCalAutoPlugin.class, ID));
	}

	@Override
	public Prop<String> id() {
		return id;
	}

	@Override
	public void init(WorkspaceRegistryDefault wrd) {
		// No init
		// Nothing to be done before load
	}

	/**
	 * Unlike the fitpoint plugin, nothing here is deferred with invokeLater; every registration is
	 * done by the time load returns.
	 */
	@Override
	public void load(WorkspaceRegistryDefault wrd) {
		// Register view type for analysis.
		wrd.registerView(FSODyeCalAnalysisAuto.class, new JViewSource<FSODyeCalAnalysisAuto>() {
			@Override
			public JView get(Reference<? extends FSODyeCalAnalysisAuto> reference) {
				return FSODyeCalAnalysisViewFactoryAuto.makeView(reference);
			}
		});
		
		//Must have at least one cycle phase to give fluorescence data
		//Must have a spectral database
		//Must have exactly one sample
		AnalysisCompatibilityPredictorDefault acpd = new AnalysisCompatibilityPredictorDefault();
		acpd.mustHave(PhaseType.CYCLE);
		acpd.mustHaveSpectralData(true);
		acpd.mustHaveExactlyNSamples(1);

		// Register analysis
		wrd.registerAnalysis(new AnalysisSettingsFactoryDefault(name().get()
				, description().get()
				, icon.get()
				, 10500
				, FSODyeCalAnalysisSettingsAuto.class
				, AnalysisType.AUTOMATIC
				, acpd));

		// Each alias string is the simple name of the class it maps to.
		wrd.alias("FSODyeCalAnalysisAuto", FSODyeCalAnalysisAuto.class);
		wrd.alias("FSODyeCalAnalysisSettingsAuto", FSODyeCalAnalysisSettingsAuto.class);
		wrd.alias("FSODyeCalWellAuto", FSODyeCalWellAuto.class);
		wrd.alias("TubeBleachCorrection", TubeBleachCorrection.class);
	}

	@Override
	public void unload() {
		// No unload, nothing to be done after
	}

	@Override
	public void applySettings() {
		// No settings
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
}
