/*
 * A plugin that describes itself through Prop values (author, description, icon, name, type, id
 * and version) and, when applySettings is called, sets a fixed group of application-wide PCR
 * settings. The load, init and unload hooks are empty, so applySettings is the only method here
 * that changes state outside the object.
 */
package com.norratro;

import com.norratro.pcr.PCR;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.plugin.NamedAndIllustrated;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.WorkspaceRegistryDefault;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;

public class BioteconModePlugin extends BeanDefault implements Plugin {

	private static final String ID = "plugin-itis-biotecon-mode";

	private final Prop<String> id;

	/**
	 * Built once when the class loads and shared by every instance; it is the MEDIUM-size image
	 * passed to the icon Prop.
	 */
	private static final ImmutableIcon iconRaw = ImmutableIcon
			.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "spectrum"));

	private final Prop<Integer> version;

	private final Prop<String> author;

	private final Prop<String> description;

	private final Prop<ImmutableIcon> icon;

	private final Prop<String> name;

	private final Prop<NamedAndIllustrated> type;

	/**
	 * The field initializer runs before the constructor body, so this Prop is already false when
	 * the other Props are created.
	 */
	private final Prop<Boolean> hasUserSettings = create("hasUserSettings", false);

	@Override
	public Prop<Boolean> hasUserSettings() {
		return hasUserSettings;
	}

	/**
	 * Each final Prop must be assigned here; create, inherited from BeanDefault, pairs a property
	 * name with its starting value.
	 */
	public BioteconModePlugin() {
		author = create("author", "IT-IS");
		description = create("description", "Enable Biotecon mode");
		icon = create(ImmutableIcon.class, "icon", iconRaw);
		name = create("name", "Biotecon mode");
		type = create(NamedAndIllustrated.class, "type", TYPE_ANALYSIS);

		id = create("id", ID);

		// The revision is looked up by the class and ID together, so changing ID changes which
		// revision becomes the version.
		int revision = PCR.revisionOfProject(BioteconModePlugin.class, ID);
		version = create("version", revision);
	}

	@Override
	public void load(WorkspaceRegistryDefault wrd) {
	}

	@Override
	public Prop<String> id() {
		return id;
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
	public void init(WorkspaceRegistryDefault wrd) {
	}

	@Override
	public void unload() {
	}

	/**
	 * The first five settings are set on every call. The rest are set only for a template end
	 * user: dye edits on targets are blocked, CSV is the only format that can be opened (full CSV
	 * excluded), and RDML and CSV, including legacy CSV, can be saved but PSD cannot.
	 */
	@Override
	public void applySettings() {
		PCR.settings().setEnableRunFusionOnMultipleFileOpen(false);
		PCR.settings().setEnableManualLog10LambdaValue(true);
		PCR.settings().setCanSaveGraphs(true);
		PCR.settings().setCanEditSamples(true);
		PCR.settings().setMergeSamplesWhenImportedTargetsMissing(true);

		// There is no else branch, so other users keep whatever values these settings already had.
		if (PCR.settings().isTemplateEndUser()) {
			PCR.settings().setCanAddDeleteChangeDyesOnTargets(false);

			PCR.settings().setCanOpenRDMLSampleData(false);
			PCR.settings().setCanOpenPSDSampleData(false);
			PCR.settings().setCanOpenCSVSampleData(true);
			PCR.settings().setCanAlsoOpenFullCSVSampleData(false);

			PCR.settings().setCanSaveRDMLSampleData(true);
			PCR.settings().setCanSavePSDSampleData(false);
			PCR.settings().setCanSaveCSVSampleData(true);
			PCR.settings().setCanAlsoSaveLegacyCSVSampleData(true);
			PCR.settings().setCanOnlySaveNonTargetCSVSampleData(false);
		}
	}
}
