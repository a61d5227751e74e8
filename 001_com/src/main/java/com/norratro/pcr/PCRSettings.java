/*
 * Holds one mutable set of permission and feature flags plus a list of dyes permitted for PTF,
 * each kept in a private field read by an accessor named after it. Most fields also have a
 * set-prefixed setter that replaces that one field with no validation and no effect on any other.
 * Many defaults are computed from isTemplateEndUser and isTemplateDeveloper by field initializers,
 * which run once per instance in declaration order, so they always see the declared values true
 * and false. Changing either level afterwards leaves every derived flag as it was, so callers must
 * set each dependent flag themselves. Nothing is synchronized.
 */
package com.norratro.pcr;

import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.impl.DyeDefault;

import java.util.Arrays;
import java.util.List;

/**
 * Class to store state/preferences relating to field scientist users
 */
public class PCRSettings {
	/**
	 * Is this an end-user (who cannot set up experiments etc)? Should be true
	 * for field use
	 */
	private boolean isTemplateEndUser = true;

	/**
	 * Is this a developer, who can essentially do anything?
	 */
	private boolean isTemplateDeveloper = false;

	/**
	 * Field initializers run top to bottom before any constructor body, so isTemplateEndUser is
	 * still its declared true here. This flag, like each !isTemplateEndUser flag down to
	 * canExportDyeChannels, therefore starts false.
	 */
	private boolean canEditSamples = !isTemplateEndUser;
	private boolean canEditAnalysisSettings = !isTemplateEndUser;
	private boolean canEditProfile = !isTemplateEndUser;
	/**
	 * Starts false with the other derived flags. Because showRunSettings has its own setter, a
	 * caller can show run settings even while isTemplateEndUser stays true.
	 */
	private boolean showRunSettings = !isTemplateEndUser;
	private boolean canImportStandards = !isTemplateEndUser;
	private boolean canExportStandards = !isTemplateEndUser;
	private boolean canRemoveImportedStandards = !isTemplateEndUser;
	private boolean canSetEfficiency = !isTemplateEndUser;
	private boolean canIgnoreProblem = !isTemplateEndUser;
	private boolean canEditAutoHRMGenotypes = !isTemplateEndUser;
	private boolean canEditNumberProblems = !isTemplateEndUser;
	private boolean canEditReportSettings = !isTemplateEndUser;
	private boolean canSaveReportSettings = !isTemplateEndUser;
	private boolean canLoadReportSettings = !isTemplateEndUser;
	/**
	 * Starts false. This class does not link it to canRenameAndDeleteFactoryDyes or
	 * canAddDeleteChangeDyesOnTargets, so each must be set separately.
	 */
	private boolean canManageInstrumentDyes = !isTemplateEndUser;
	private boolean canAddRemoveReorderAnalyses = !isTemplateEndUser;
	private boolean canSaveGraphs = !isTemplateEndUser;
	private boolean canSaveProjectAsRDML = !isTemplateEndUser;
	/**
	 * Starts false for the same reason. Unlike most setters here, setDisplayUpdateEffects takes a
	 * Boolean.
	 */
	private boolean displayUpdateEffects = !isTemplateEndUser;
	private boolean canExportDyeChannels = !isTemplateEndUser;
	/**
	 * These are constant defaults not tied to user level. Both start true in every instance,
	 * whatever isTemplateEndUser or isTemplateDeveloper are later set to.
	 */
	private boolean stripSpectraViewAnalysesFromPTF = true;
	private boolean stripDyeCalibrationAnalysesFromPTF = true;
	/**
	 * True only when the instance is neither end user nor developer. With the declared inputs this
	 * is !true && !false = false && true = false, so it starts false in every new instance and
	 * only setShowRelativeQuantification can make it true.
	 */
	private boolean showRelativeQuantification = !isTemplateEndUser
			&& !isTemplateDeveloper;
	/**
	 * Copies isTemplateEndUser rather than negating it, so it starts true while the derived can*
	 * flags start false. Turning end-user mode off later does not reset it.
	 */
	private boolean createNewProjectsFromTemplates = isTemplateEndUser;

	/**
	 * Saving as PTF is developer only by default
	 */
	private boolean canSaveProjectAsPTF = isTemplateDeveloper;

	/**
	 * Loading as template is not available to end users by default
	 */
	private boolean canLoadAsTemplate = !isTemplateEndUser;

	/**
	 * Allow users other than end users to load incomplete ppf projects
	 */
	private boolean canLoadIncompletePPF = !isTemplateEndUser;

	/**
	 * Manual HRM analysis may be enabled independently of template user level
	 * 
	 */
	private boolean canEditManualHRMGenotypes = true;
	/**
	 * Both zip flags start false regardless of user level and are turned on only through
	 * setCanLoadAsZip and setCanSaveProjectAsZip.
	 */
	private boolean canLoadAsZip = false;
	private boolean canSaveProjectAsZip = false;

	/**
	 * Dyes permitted in a .ptf
	 */
	private List<Dye> permittedDyesForPTF = Arrays.asList( DyeDefault.makeExampleFAM(), DyeDefault.makeExampleHEX() );
	
	/**
	 * Enable export of tables with localised labels to CSV, disabled by default
	 */
	private boolean enableLocalisedCSVTableExport = false;
	
	
	/**
	 * Should save prefer the localised table format by default?
	 */
	private boolean preferLocalisedCSVTableExport = false;

	/**
	 * Per well dye deconvolution method, enabled by default
	 */
	private boolean enablePerWellDyeDeconvolution = true;
	
	/**
	 * Amplification curve indeterminate call, disabled by default
	 */
	private boolean enableAmplificationIndeterminateCalling = false;

	/**
	 * Adaptive deconvolution, enabled by default
	 */
	private boolean enableAdaptiveDeconvolution = true;

	/**
	 * Starts false and is not derived from any other field.
	 */
	private boolean displayAutoMeltPeaksIntensity = false;

	/**
	 * Can the user set acquisition channels to non-cycling? Disabled by default
	 */
	private boolean canDisableCyclingAcquisitions = false;

	/**
	 * Display the variance(s) used as independent (as opposed to performing a
	 * full fit for each point and calculating parameter errors)
	 */
	private boolean canEditAutoMeltPeaksIndependentErrors = false;
	
	/**
	 * Display instrument available dyes
	 */
	private boolean displayInstrumentAvailableDyes = true;

	/**
	 * Display real channels in the data tab
	 */
	private boolean displayRealChannelsInDataTab = true;
	
	/**
	 * Whether to include a lower limit to the difference range in manual HRM 
	 */
	private boolean displayManualHRMDifferenceMinimum = false;

	/**
	 * Enable a required scale for the manual HRM difference plot, disabled by default
	 */
	private boolean enableRequiredScaleForHRMManualDifferencePlot = false;

	/**
	 * Use non-scientific formatting for numbers in manual HRM, disabled by default
	 */
	private boolean hrmManualNonScientificFormatting = false;
	
	/**
	 * Allow users with permission to engage in manual HRM genotyping to also manually call intensity categories
	 */
	private boolean enableManualHRMIntensityCalling = false;
	
	/**
	 * Run fusion when multiple files are opened
	 */
	private boolean enableRunFusionOnMultipleFileOpen = true;
	
	/**
	 * Enable manually setting the log10 lambda value for melt curves
	 */
	private boolean enableManualLog10LambdaValue = true;
	
	/**
	 * Allow users with separate permission to rename and delete factory dyes
	 */
	private boolean canRenameAndDeleteFactoryDyes = false;
	
	/**
	 * Sample data open and save options
	 */
	private boolean canOpenRDMLSampleData = true;
	/**
	 * Like canOpenRDMLSampleData above, these start as fixed literals. Every open and save flag is
	 * true, while canOnlySaveNonTargetCSVSampleData and mergeSamplesWhenImportedTargetsMissing are
	 * false.
	 */
	private boolean canOpenPSDSampleData = true;
	private boolean canOpenCSVSampleData = true;
	/**
	 * Stored separately from canOpenCSVSampleData. No method here checks the pair, so this can be
	 * true while plain CSV opening is false.
	 */
	private boolean canAlsoOpenFullCSVSampleData = true;
	private boolean canSaveRDMLSampleData = true;
	private boolean canSavePSDSampleData = true;
	private boolean canSaveCSVSampleData = true;
	/**
	 * Stored separately from canSaveCSVSampleData, with no cross-check between the two.
	 */
	private boolean canAlsoSaveLegacyCSVSampleData = true;
	private boolean canOnlySaveNonTargetCSVSampleData = false;
	private boolean mergeSamplesWhenImportedTargetsMissing = false;
	/**
	 * Starts true, independent of user level and of canManageInstrumentDyes.
	 */
	private boolean canAddDeleteChangeDyesOnTargets = true;

	/**
	 * This getter is named after the field with no is or get prefix, the style most accessors here
	 * follow.
	 */
	public boolean mergeSamplesWhenImportedTargetsMissing() {
		return mergeSamplesWhenImportedTargetsMissing;
	}

	public void setMergeSamplesWhenImportedTargetsMissing(
			boolean mergeSamplesWhenImportedTargetsMissing) {
		this.mergeSamplesWhenImportedTargetsMissing = mergeSamplesWhenImportedTargetsMissing;
	}

	/**
	 * Returns the stored value only. This class never consults it when reading
	 * canSaveCSVSampleData.
	 */
	public boolean canOnlySaveNonTargetCSVSampleData() {
		return canOnlySaveNonTargetCSVSampleData;
	}

	public void setCanOnlySaveNonTargetCSVSampleData(
			boolean canOnlySaveNonTargetCSVSampleData) {
		this.canOnlySaveNonTargetCSVSampleData = canOnlySaveNonTargetCSVSampleData;
	}

	public boolean canAlsoOpenFullCSVSampleData() {
		return canAlsoOpenFullCSVSampleData;
	}

	public void setCanAlsoOpenFullCSVSampleData(
			boolean canAlsoOpenFullCSVSampleData) {
		this.canAlsoOpenFullCSVSampleData = canAlsoOpenFullCSVSampleData;
	}

	public boolean canAlsoSaveLegacyCSVSampleData() {
		return canAlsoSaveLegacyCSVSampleData;
	}

	public void setCanAlsoSaveLegacyCSVSampleData(
			boolean canAlsoSaveLegacyCSVSampleData) {
		this.canAlsoSaveLegacyCSVSampleData = canAlsoSaveLegacyCSVSampleData;
	}

	public boolean canSaveRDMLSampleData() {
		return canSaveRDMLSampleData;
	}

	public void setCanSaveRDMLSampleData(boolean canSaveRDMLSampleData) {
		this.canSaveRDMLSampleData = canSaveRDMLSampleData;
	}

	public boolean canSavePSDSampleData() {
		return canSavePSDSampleData;
	}

	public void setCanSavePSDSampleData(boolean canSavePSDSampleData) {
		this.canSavePSDSampleData = canSavePSDSampleData;
	}

	public boolean canSaveCSVSampleData() {
		return canSaveCSVSampleData;
	}

	public void setCanSaveCSVSampleData(boolean canSaveCSVSampleData) {
		this.canSaveCSVSampleData = canSaveCSVSampleData;
	}

	public boolean canOpenCSVSampleData() {
		return canOpenCSVSampleData;
	}

	public void setCanOpenCSVSampleData(boolean canOpenCSVSampleData) {
		this.canOpenCSVSampleData = canOpenCSVSampleData;
	}

	public boolean canOpenRDMLSampleData() {
		return canOpenRDMLSampleData;
	}

	public void setCanOpenRDMLSampleData(boolean canOpenRDMLSampleData) {
		this.canOpenRDMLSampleData = canOpenRDMLSampleData;
	}

	public boolean canOpenPSDSampleData() {
		return canOpenPSDSampleData;
	}

	public void setCanOpenPSDSampleData(boolean canOpenPSDSampleData) {
		this.canOpenPSDSampleData = canOpenPSDSampleData;
	}

	public boolean canAddDeleteChangeDyesOnTargets() {
		return canAddDeleteChangeDyesOnTargets;
	}

	public void setCanAddDeleteChangeDyesOnTargets(
			boolean canAddDeleteChangeDyesOnTargets) {
		this.canAddDeleteChangeDyesOnTargets = canAddDeleteChangeDyesOnTargets;
	}

	public boolean canRenameAndDeleteFactoryDyes() {
		return canRenameAndDeleteFactoryDyes;
	}

	public void setCanRenameAndDeleteFactoryDyes(boolean canRenameAndDeleteFactoryDyes) {
		this.canRenameAndDeleteFactoryDyes = canRenameAndDeleteFactoryDyes;
	}

	/**
	 * Starts true, like enableRunFusionOnMultipleFileOpen, and is not derived from user level.
	 */
	public boolean enableManualLog10LambdaValue() {
		return enableManualLog10LambdaValue;
	}

	public void setEnableManualLog10LambdaValue(boolean enableManualLog10LambdaValue) {
		this.enableManualLog10LambdaValue = enableManualLog10LambdaValue;
	}

	public boolean enableRunFusionOnMultipleFileOpen() {
		return enableRunFusionOnMultipleFileOpen;
	}

	/**
	 * Stores the argument in the field enableRunFusionOnMultipleFileOpen, which starts true.
	 */
	public void setEnableRunFusionOnMultipleFileOpen(boolean enableMultiOpenFusion) {
		this.enableRunFusionOnMultipleFileOpen = enableMultiOpenFusion;
	}

	/**
	 * Starts false and is read independently of canEditManualHRMGenotypes. Nothing here requires
	 * that flag to be true before this one is honoured.
	 */
	public boolean enableManualHRMIntensityCalling() {
		return enableManualHRMIntensityCalling;
	}

	public void setEnableManualHRMIntensityCalling(boolean enableManualHRMIntensityCalling) {
		this.enableManualHRMIntensityCalling = enableManualHRMIntensityCalling;
	}

	/**
	 * This setter is declared ahead of its getter. It replaces only
	 * hrmManualNonScientificFormatting, which starts false.
	 */
	public void setHRMManualNonScientificFormatting(
			boolean hrmManualNonScientificFormatting) {
		this.hrmManualNonScientificFormatting = hrmManualNonScientificFormatting;
	}

	public boolean hrmManualNonScientificFormatting() {
		return hrmManualNonScientificFormatting;
	}

	public boolean enableRequiredScaleForHRMManualDifferencePlot() {
		return enableRequiredScaleForHRMManualDifferencePlot;
	}

	public void setEnableRequiredScaleForHRMManualDifferencePlot(
			boolean enableRequiredScaleForHRMManualDifferencePlot) {
		this.enableRequiredScaleForHRMManualDifferencePlot = enableRequiredScaleForHRMManualDifferencePlot;
	}

	public boolean displayManualHRMDifferenceMinimum() {
		return displayManualHRMDifferenceMinimum;
	}

	public void setDisplayManualHRMDifferenceMinimum(
			boolean displayManualHRMDifferenceMinimum) {
		this.displayManualHRMDifferenceMinimum = displayManualHRMDifferenceMinimum;
	}

	public boolean displayRealChannelsInDataTab() {
		return displayRealChannelsInDataTab;
	}

	public void setDisplayRealChannelsInDataTab(boolean displayRealChannelsInDataTab) {
		this.displayRealChannelsInDataTab = displayRealChannelsInDataTab;
	}

	public boolean displayInstrumentAvailableDyes() {
		return displayInstrumentAvailableDyes;
	}

	public void setDisplayInstrumentAvailableDyes(
			boolean displayInstrumentAvailableDyes) {
		this.displayInstrumentAvailableDyes = displayInstrumentAvailableDyes;
	}

	public boolean canDisableCyclingAcquisitions() {
		return canDisableCyclingAcquisitions;
	}

	public void setCanDisableCyclingAcquisitions(
			boolean canDisableCyclingAcquisitions) {
		this.canDisableCyclingAcquisitions = canDisableCyclingAcquisitions;
	}

	/**
	 * Starts true, as does enableAdaptiveDeconvolution. The two are stored independently.
	 */
	public boolean enablePerWellDyeDeconvolution() {
		return enablePerWellDyeDeconvolution;
	}

	public void setEnablePerWellDyeDeconvolution(
			boolean enablePerWellDyeDeconvolution) {
		this.enablePerWellDyeDeconvolution = enablePerWellDyeDeconvolution;
	}

	public boolean canEditAutoMeltPeaksIndependentErrors() {
		return canEditAutoMeltPeaksIndependentErrors;
	}

	public void setCanEditAutoMeltPeaksIndependentErrors(
			boolean canEditAutoMeltPeaksIndependentErrors) {
		this.canEditAutoMeltPeaksIndependentErrors = canEditAutoMeltPeaksIndependentErrors;
	}

	public boolean enableLocalisedCSVTableExport() {
		return enableLocalisedCSVTableExport;
	}

	public void setEnableLocalisedCSVTableExport(
			boolean enableLocalisedCSVTableExport) {
		this.enableLocalisedCSVTableExport = enableLocalisedCSVTableExport;
	}

	/**
	 * Starts false and is stored separately from enableLocalisedCSVTableExport, so a preference
	 * can be set while the export itself is disabled.
	 */
	public boolean preferLocalisedCSVTableExport() {
		return preferLocalisedCSVTableExport;
	}

	public void setPreferLocalisedCSVTableExport(
			boolean preferLocalisedCSVTableExport) {
		this.preferLocalisedCSVTableExport = preferLocalisedCSVTableExport;
	}

	public boolean enableAdaptiveDeconvolution() {
		return enableAdaptiveDeconvolution;
	}

	public void setEnableAdaptiveDeconvolution(boolean enableAdaptiveDeconvolution) {
		this.enableAdaptiveDeconvolution = enableAdaptiveDeconvolution;
	}

	public boolean enableAmplificationIndeterminateCalling() {
		return enableAmplificationIndeterminateCalling;
	}

	public void setEnableAmplificationIndeterminateCalling(boolean enableAmplificationIndeterminateCalling) {
		this.enableAmplificationIndeterminateCalling = enableAmplificationIndeterminateCalling;
	}

	public boolean displayAutoMeltPeaksIntensity() {
		return displayAutoMeltPeaksIntensity;
	}

	public void setDisplayAutoMeltPeaksIntensity(
			boolean displayAutoMeltPeaksIntensity) {
		this.displayAutoMeltPeaksIntensity = displayAutoMeltPeaksIntensity;
	}

	/**
	 * Reports the stored level only. The flags derived from it at construction do not follow later
	 * changes.
	 */
	public boolean isTemplateEndUser() {
		return isTemplateEndUser;
	}
	
	/**
	 * The Boolean argument is auto-unboxed on assignment, so null throws NullPointerException.
	 * Only this field changes: after setTemplateEndUser(false), canEditSamples and the other
	 * derived flags still read false until each is set.
	 */
	public void setTemplateEndUser(Boolean value) {
		isTemplateEndUser = value;
	}

	public boolean isTemplateDeveloper() {
		return isTemplateDeveloper;
	}

	/**
	 * Follows the same unboxing rule as setTemplateEndUser. Setting true here leaves
	 * canSaveProjectAsPTF false, because that flag copied the declared false at construction.
	 */
	public void setTemplateDeveloper(Boolean value) {
		isTemplateDeveloper = value;
	}

	public boolean canLoadAsZip() {
		return canLoadAsZip;
	}

	/**
	 * The Boolean parameter is auto-unboxed, so null throws NullPointerException before the field
	 * changes.
	 */
	public void setCanLoadAsZip(Boolean value) {
		canLoadAsZip = value;
	}

	/**
	 * Starts true for every instance, as does stripDyeCalibrationAnalysesFromPTF.
	 */
	public boolean stripSpectraViewAnalysesFromPTF() {
		return stripSpectraViewAnalysesFromPTF;
	}

	public void setStripSpectraViewAnalysesFromPTF(
			boolean stripSpectraViewAnalysesFromPTF) {
		this.stripSpectraViewAnalysesFromPTF = stripSpectraViewAnalysesFromPTF;
	}

	public boolean stripDyeCalibrationAnalysesFromPTF() {
		return stripDyeCalibrationAnalysesFromPTF;
	}

	public void setStripDyeCalibrationAnalysesFromPTF(
			boolean stripDyeCalibrationAnalysesFromPTF) {
		this.stripDyeCalibrationAnalysesFromPTF = stripDyeCalibrationAnalysesFromPTF;
	}

	public boolean canLoadAsTemplate() {
		return canLoadAsTemplate;
	}

	/**
	 * The Boolean parameter is auto-unboxed, so a null argument throws NullPointerException.
	 */
	public void setCanLoadAsTemplate(Boolean value) {
		canLoadAsTemplate = value;
	}

	/**
	 * Returns the held list itself, so a caller's changes are seen by every other user of this
	 * settings object. The default comes from Arrays.asList, which is fixed size: set works, but
	 * add or remove throw UnsupportedOperationException.
	 */
	public List<Dye> permittedDyesForPTF() {
		return permittedDyesForPTF;
	}

	/**
	 * Stores the given reference without copying. A null list is accepted and later returned by
	 * permittedDyesForPTF.
	 */
	public void setPermittedDyesForPTF(List<Dye> permittedDyesForPTF) {
		this.permittedDyesForPTF = permittedDyesForPTF;
	}

	/**
	 * Has no setter, so it keeps the value computed at construction, false, for the whole life of
	 * the instance.
	 */
	public boolean canLoadIncompletePPF() {
		return canLoadIncompletePPF;
	}

	public boolean canExportDyeChannels() {
		return canExportDyeChannels;
	}

	/**
	 * The Boolean parameter is unboxed on assignment, so null throws NullPointerException.
	 */
	public void setCanExportDyeChannels(Boolean value) {
		canExportDyeChannels = value;
	}

	public boolean displayUpdateEffects() {
		return displayUpdateEffects;
	}

	/**
	 * Takes a Boolean like setCanExportDyeChannels, so null throws NullPointerException.
	 */
	public void setDisplayUpdateEffects(Boolean value) {
		displayUpdateEffects = value;
	}

	public boolean showRelativeQuantification() {
		return showRelativeQuantification;
	}

	/**
	 * This is the only way to make showRelativeQuantification true, since its initializer always
	 * yields false. A null argument throws NullPointerException on unboxing.
	 */
	public void setShowRelativeQuantification(Boolean value) {
		showRelativeQuantification = value;
	}

	public boolean createNewProjectsFromTemplates() {
		return createNewProjectsFromTemplates;
	}

	/**
	 * Replaces the value copied from isTemplateEndUser at construction. No other field is updated.
	 */
	public void setCreateNewProjectsFromTemplates(
		boolean createNewProjectsFromTemplates
	) {
		this.createNewProjectsFromTemplates = createNewProjectsFromTemplates;
	}

	/**
	 * Starts false under the declared end-user default, and setCanEditSamples is the only way to
	 * change it.
	 */
	public boolean canEditSamples() {
		return canEditSamples;
	}

	public void setCanEditSamples(boolean canEditSamples) {
		this.canEditSamples = canEditSamples;
	}

	public boolean canEditAnalysisSettings() {
		return canEditAnalysisSettings;
	}

	public void setCanEditAnalysisSettings(boolean canEditAnalysisSettings) {
		this.canEditAnalysisSettings = canEditAnalysisSettings;
	}

	public boolean canIgnoreProblem() {
		return canIgnoreProblem;
	}

	public void setCanIgnoreProblem(boolean canIgnoreProblem) {
		this.canIgnoreProblem = canIgnoreProblem;
	}

	public boolean canEditAutoHRMGenotypes() {
		return canEditAutoHRMGenotypes;
	}

	public void setCanEditAutoHRMGenotypes(boolean canEditAutoHRMGenotypes) {
		this.canEditAutoHRMGenotypes = canEditAutoHRMGenotypes;
	}

	/**
	 * Starts true whatever the user level, while canEditAutoHRMGenotypes starts false. Manual
	 * genotype editing is therefore on by default even though isTemplateEndUser starts true.
	 */
	public boolean canEditManualHRMGenotypes() {
		return canEditManualHRMGenotypes;
	}

	public void setCanEditManualHRMGenotypes(boolean canEditManualHRMGenotypes) {
		this.canEditManualHRMGenotypes = canEditManualHRMGenotypes;
	}

	public boolean canEditNumberProblems() {
		return canEditNumberProblems;
	}

	public void setCanEditNumberProblems(boolean canEditNumberProblems) {
		this.canEditNumberProblems = canEditNumberProblems;
	}

	public boolean canEditReportSettings() {
		return canEditReportSettings;
	}

	public void setCanEditReportSettings(boolean canEditReportSettings) {
		this.canEditReportSettings = canEditReportSettings;
	}

	public boolean canSaveReportSettings() {
		return canSaveReportSettings;
	}

	public void setCanSaveReportSettings(boolean canSaveReportSettings) {
		this.canSaveReportSettings = canSaveReportSettings;
	}

	public boolean canLoadReportSettings() {
		return canLoadReportSettings;
	}

	public void setCanLoadReportSettings(boolean canLoadReportSettings) {
		this.canLoadReportSettings = canLoadReportSettings;
	}

	public boolean canManageInstrumentDyes() {
		return canManageInstrumentDyes;
	}

	public void setCanManageInstrumentDyes(boolean canManageInstrumentDyes) {
		this.canManageInstrumentDyes = canManageInstrumentDyes;
	}

	public boolean canAddRemoveReorderAnalyses() {
		return canAddRemoveReorderAnalyses;
	}

	public void setCanAddRemoveReorderAnalyses(boolean canAddRemoveReorderAnalyses) {
		this.canAddRemoveReorderAnalyses = canAddRemoveReorderAnalyses;
	}

	public boolean canSaveGraphs() {
		return canSaveGraphs;
	}

	public void setCanSaveGraphs(boolean canSaveGraphs) {
		this.canSaveGraphs = canSaveGraphs;
	}

	public boolean canSaveProjectAsRDML() {
		return canSaveProjectAsRDML;
	}

	public void setCanSaveProjectAsRDML(boolean canSaveProjectAsRDML) {
		this.canSaveProjectAsRDML = canSaveProjectAsRDML;
	}

	/**
	 * Starts false. Unlike setCanLoadAsZip, which takes a Boolean, this flag is set through a
	 * primitive boolean setter.
	 */
	public boolean canSaveProjectAsZip() {
		return canSaveProjectAsZip;
	}

	public void setCanSaveProjectAsZip(boolean value) {
		this.canSaveProjectAsZip = value;
	}

	/**
	 * Starts false because its initializer copies isTemplateDeveloper's declared false.
	 * setTemplateDeveloper(true) does not change it.
	 */
	public boolean canSaveProjectAsPTF() {
		return canSaveProjectAsPTF;
	}

	/**
	 * Only this setter enables PTF saving. The permittedDyesForPTF list and the two strip flags
	 * are separate and unchanged by it.
	 */
	public void setCanSaveProjectAsPTF(boolean canSaveProjectAsPTF) {
		this.canSaveProjectAsPTF = canSaveProjectAsPTF;
	}

	/**
	 * Starts false like the other derived flags.
	 */
	public boolean canEditProfile() {
		return canEditProfile;
	}

	public void setCanEditProfile(boolean canEditProfile) {
		this.canEditProfile = canEditProfile;
	}

	public boolean showRunSettings() {
		return showRunSettings;
	}

	public void setShowRunSettings(boolean showRunSettings) {
		this.showRunSettings = showRunSettings;
	}

	public boolean canImportStandards() {
		return canImportStandards;
	}

	public void setCanImportStandards(boolean canImportStandards) {
		this.canImportStandards = canImportStandards;
	}

	public boolean canExportStandards() {
		return canExportStandards;
	}

	public void setCanExportStandards(boolean canExportStandards) {
		this.canExportStandards = canExportStandards;
	}

	/**
	 * Starts false and is stored apart from canImportStandards, so removal can be allowed while
	 * import is not.
	 */
	public boolean canRemoveImportedStandards() {
		return canRemoveImportedStandards;
	}

	public void setCanRemoveImportedStandards(boolean canRemoveImportedStandards) {
		this.canRemoveImportedStandards = canRemoveImportedStandards;
	}

	/**
	 * Starts false with the other derived flags. Its setter, like every setter in this class,
	 * replaces a single field and returns nothing.
	 */
	public boolean canSetEfficiency() {
		return canSetEfficiency;
	}

	public void setCanSetEfficiency(boolean canSetEfficiency) {
		this.canSetEfficiency = canSetEfficiency;
	}

}
