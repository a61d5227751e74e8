/*
 * Stores per-run optics and acquisition settings as bean properties and forwards every timing,
 * scaling, payload and melt-optimisation query to one of two optics settings objects, chosen by
 * useAdvancedOpticsSettings. updateRunSettings upgrades settings to CURRENT_SETTINGS_VERSION by
 * forcing full-hold and optimised-melt acquisitions on both optics objects. Dye calibrations live
 * in a list that takes new entries at the front, plus a map keyed by dye. The replace and remove
 * methods change these collections between Props.acquire and Props.release. Static PathStep
 * constants give path-style access to individual properties.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.SpectralWavelengths;
import com.norratro.fso.impl.LinearSpectralWavelengths;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.AcquisitionQuality;
import com.norratro.pcr.acquisition.DyeBrightness;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.run.FSODeviceRunSettings;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

public class Real32RunSettings extends BeanDefault implements FSODeviceRunSettings, 
		Real32OpticsSettings
{
	/**
	 * settingsVersion starts at LEGACY_SETTINGS_VERSION (0), and only updateRunSettings moves it
	 * to CURRENT_SETTINGS_VERSION (1); FIRST_FHA_SETTINGS_VERSION has the same value as the
	 * current version.
	 */
	public static final int FIRST_FHA_SETTINGS_VERSION = 1;
	public static final int LEGACY_SETTINGS_VERSION = 0;
	public static final int CURRENT_SETTINGS_VERSION = 1;

	/**
	 * New calibrations go in at index 0. replaceDyeCalibration edits only this list, while
	 * removeDyeCalibration also removes the matching entry from dyeCalibrations.
	 */
	private final Prop<CList<FSODyeCalibration>> allDyeCalibrations = editableList(FSODyeCalibration.class, "allDyeCalibrations");
	private final Prop<CMap<Dye, FSODyeCalibration>> dyeCalibrations = editableMap(Dye.class, FSODyeCalibration.class, "dyeCalibrations");

	/**
	 * Hidden from display by the constructor, along with instrumentId and spectralWavelengths.
	 */
	private final Prop<Boolean> locked = editable("locked", false);
	/**
	 * Each instance starts with its own fresh simple and advanced optics objects;
	 * usedOpticsSettings picks between them.
	 */
	private final Prop<SimpleOpticsSettings> simpleOpticsSettings = editable(SimpleOpticsSettings.class, "simpleOpticsSettings", new SimpleOpticsSettings());
	private final Prop<AdvancedOpticsSettings> advancedOpticsSettings = editable(AdvancedOpticsSettings.class, "advancedOpticsSettings", new AdvancedOpticsSettings());
	/**
	 * Defaults to false, so a new instance answers every optics query from simpleOpticsSettings.
	 */
	private final Prop<Boolean> useAdvancedOpticsSettings = editable("useAdvancedOpticsSettings", false);
	private final Prop<Integer> settingsVersion = editable("settingsVersion", LEGACY_SETTINGS_VERSION);
	private final Prop<Boolean> spectralCalibrationDisabled = editable("spectralCalibrationDisabled", false);
	private final Prop<Boolean> integrateByRows = editable("integrateByRows", false);
	private final Prop<Integer> rowsIntegration = editable("rowsIntegration", 10);
	private final Prop<Boolean> noExcitation = editable("noExcitation", false);
	private final Prop<Boolean> fullImages = editable("fullImages", false);
	private final Prop<Boolean> diagnostics = editable("diagnostics", false);
	private final Prop<Boolean> keithley = editable("keithley", false);
	private final Prop<String> keithleyAddress = editable("keithleyAddress", "192.168.0.35");
	private final Prop<Double> keithleyMaxResistance = editable("keithleyMaxResistance", 50000.0);
	private final Prop<Boolean> hgar = editable("hgar", false);
	private final Prop<Boolean> filterStepper = editable("filterStepper", false);
	private final Prop<Boolean> servoShutter = editable("servoShutter", false);
	private final Prop<Integer> vblank = editable("vblank", 25);
	private final Prop<Integer> meltDownsampleFactor = editable("meltDownsampleFactor", -1);
	private final Prop<Boolean> disablePreheatBlock = editable("disablePreheatBlock", false);
	private final Prop<Boolean> separatePosNegAcquisitions = editable("separatePosNegAcquisitions", false);
	private final Prop<Integer> darkModulo  = editable("darkModulo", 4);
	private final Prop<Integer> continuousDarkModulo  = editable("continuousDarkModulo", 0);

	private final Prop<Boolean> normaliseIntensityValues = editable("normaliseIntensityValues", false);

	/**
	 * Starts as an empty string and is hidden from display by the constructor.
	 */
	private final Prop<String> instrumentId = editable("instrumentId", "");
	
	/**
	 * The default comes from the LinearSpectralWavelengths factory, and the constructor hides this
	 * property from display.
	 */
	private final Prop<SpectralWavelengths> spectralWavelengths = editable(SpectralWavelengths.class, "spectralWavelengths", LinearSpectralWavelengths.createForVenkman01());
	
	public Prop<Boolean> normaliseIntensityValues()
	{
		return normaliseIntensityValues;
	}
	
	/**
	 * Recalculated from the three optics props it lists, so toggling useAdvancedOpticsSettings
	 * switches the text to the other object's toString.
	 */
	private final Prop<String> description = calculated(String.class, "description", simpleOpticsSettings, advancedOpticsSettings, useAdvancedOpticsSettings).returning(new Source<String>()
	{
		@Override
		public String get() throws NoInstanceAvailableException 
		{
			return usedOpticsSettings().toString();
		}
	});
	
	@Override
	public Prop<String> description()
	{
		return description;
	}

	/**
	 * Defaults to true, and is only consulted through reallyUseDark when god mode is enabled.
	 */
	private final Prop<Boolean> useDark = editable("useDark", true);

    /**
     * Each PathStep constant below returns the matching property of the bean it is given, so these
     * properties can be reached by path without calling the accessor directly.
     */
    public static final PathStep<Real32RunSettings, SimpleOpticsSettings> toSimpleOpticsSettings = new PathStep<Real32RunSettings, SimpleOpticsSettings>() {
        @Override
		public Prop<SimpleOpticsSettings> transform(Real32RunSettings bean) {
            return bean.simpleOpticsSettings();
        }
    };

    public static final PathStep<Real32RunSettings, AdvancedOpticsSettings> toAdvancedOpticsSettings = new PathStep<Real32RunSettings, AdvancedOpticsSettings>() {
        @Override
		public Prop<AdvancedOpticsSettings> transform(Real32RunSettings bean) {
            return bean.advancedOpticsSettings();
        }
    };

    public static final PathStep<Real32RunSettings, Boolean> toUseAdvancedOpticsSettings = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.useAdvancedOpticsSettings();
        }
    };

    public static final PathStep<Real32RunSettings, Integer> toRowsIntegration = new PathStep<Real32RunSettings, Integer>() {
        @Override
		public Prop<Integer> transform(Real32RunSettings bean) {
            return bean.rowsIntegration();
        }
    };

    public static final PathStep<Real32RunSettings, Boolean> toIntegrateByRows = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.integrateByRows();
        }
    };

    public static final PathStep<Real32RunSettings, Boolean> toNoExcitation = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.noExcitation();
        }
    };
    
    public static final PathStep<Real32RunSettings, Boolean> toFullImages = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.fullImages();
        }
    };
    
    public static final PathStep<Real32RunSettings, Boolean> toDiagnostics = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.diagnostics();
        }
    };

    public static final PathStep<Real32RunSettings, Boolean> toKeithley = new PathStep<Real32RunSettings, Boolean>() {
		@Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.keithley();
        }
    };
    
    public static final PathStep<Real32RunSettings, Boolean> toDisablePreheatBlock = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.disablePreheatBlock();
        }
    };

    public static final PathStep<Real32RunSettings, Boolean> toSeparatePosNegAcquisitions = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.separatePosNegAcquisitions();
        }
    };

	public static final PathStep<Real32RunSettings, Boolean> toHgAr = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.hgar();
        }
    };
	
    public static final PathStep<Real32RunSettings, Boolean> toFilterStepper = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.filterStepper();
        }
    };
    
	public static final PathStep<Real32RunSettings, Boolean> toServoShutter = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.servoShutter();
        }
    };
	
	public static final PathStep<Real32RunSettings, Integer> toVblank = new PathStep<Real32RunSettings, Integer>() {
        @Override
		public Prop<Integer> transform(Real32RunSettings bean) {
            return bean.vblank();
        }
    };
    
    public static final PathStep<Real32RunSettings, String> toKeithleyAddress = new PathStep<Real32RunSettings, String>()
    {
        @Override
		public Prop<String> transform(Real32RunSettings bean)
        {
            return bean.keithleyAddress();
        }
    };
    
    public static final PathStep<Real32RunSettings, Double> toKeithleyMaxResistance = new PathStep<Real32RunSettings, Double>()
    {
        @Override
		public Prop<Double> transform(Real32RunSettings bean)
        {
            return bean.keithleyMaxResistance();
        }
    };
	
	public static final PathStep<Real32RunSettings, Boolean> toSpectralCalibrationDisabled = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.spectralCalibrationDisabled();
        }
    };
    
    public static final PathStep<Real32RunSettings, Boolean> toUseDark = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.useDark();
        }
    };
    
    public static final PathStep<Real32RunSettings, Integer> toMeltDownsampleFactor = new PathStep<Real32RunSettings, Integer>() {
        @Override
		public Prop<Integer> transform(Real32RunSettings bean) {
            return bean.meltDownsampleFactor();
        }
    };

    public static final PathStep<Real32RunSettings, Integer> toDarkModulo  = new PathStep<Real32RunSettings, Integer>() {
        @Override
		public Prop<Integer> transform(Real32RunSettings bean) {
            return bean.darkModulo();
        }
    };

    public static final PathStep<Real32RunSettings, Integer> toContinuousDarkModulo  = new PathStep<Real32RunSettings, Integer>() {
        @Override
		public Prop<Integer> transform(Real32RunSettings bean) {
            return bean.continuousDarkModulo();
        }
    };

    public static PathStep<Real32RunSettings, Integer> toSettingsVersion = new PathStep<Real32RunSettings, Integer>() {
        @Override
		public Prop<Integer> transform(Real32RunSettings bean) {
            return bean.settingsVersion();
        }
    };

    public static PathStep<Real32RunSettings, Boolean> toNormaliseIntensityValues = new PathStep<Real32RunSettings, Boolean>() {
        @Override
		public Prop<Boolean> transform(Real32RunSettings bean) {
            return bean.normaliseIntensityValues();
        }
    };

	public static PathStep<Real32RunSettings, CList<FSODyeCalibration>> toAllDyeCalibrations = new PathStep<Real32RunSettings, CList<FSODyeCalibration>>() 
    {
        @Override
		public Prop<CList<FSODyeCalibration>> transform(Real32RunSettings bean) {
            return bean.allDyeCalibrations();
        }
    };
    
	/**
	 * Like description, recalculated from the optics props; the value comes from whichever optics
	 * object is active, via useFullHoldAcquisitionsValue.
	 */
	private final Prop<Boolean> useFullHoldAcquisitions = calculated(Boolean.class, "useFullHoldAcquisitions", useAdvancedOpticsSettings, advancedOpticsSettings, simpleOpticsSettings).returning(new Source<Boolean>()
			{
				@Override
				public Boolean get() throws NoInstanceAvailableException
				{
					return useFullHoldAcquisitionsValue();
				}
			});
	
	/**
	 * Adds the NO_DISPLAY metadata entry to locked, instrumentId and spectralWavelengths only;
	 * every other property carries no such mark.
	 */
	public Real32RunSettings()
	{
		locked.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		instrumentId.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		spectralWavelengths.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	}
	
	@Override
	public DeviceRunSettingsUpdateResults updateRunSettings()
	{
		// Read before any setting changes, because the changes below can alter the estimate; it is
		// passed negated to the update results.
		double oldEstSingleAcqTime = expectedSingleAcquisitionTime(RunState.BEFORE_EXECUTION);

		// Base the update results on the old estimate of seconds per acquisition
		DeviceRunSettingsUpdateResults upgradeResults = new DeviceRunSettingsUpdateResults(-oldEstSingleAcqTime);

		SimpleOpticsSettings simpleSettings = simpleOpticsSettings().get();
		// Only FAINT is raised to NORMAL; any other brightness is kept as it is.
		if (simpleSettings.dyeBrightness().get() == DyeBrightness.FAINT) 
		{
			simpleSettings.dyeBrightness().set(DyeBrightness.NORMAL);
		}
		// The simple settings are also forced to high quality, whereas the advanced settings below
		// only get full-hold and optimised-melt acquisitions.
		simpleSettings.acquisitionQuality().set(AcquisitionQuality.HIGH_QUALITY);
		simpleSettings.useFullHoldAcquisitions().set(true);
		simpleSettings.optimiseMeltAcquisitions().set(true);

		AdvancedOpticsSettings advancedSettings = advancedOpticsSettings().get();
		advancedSettings.useFullHoldAcquisitions().set(true);
		advancedSettings.optimiseMeltAcquisitions().set(true);
		
		// The local name is just this; the version and normalisation flags belong to this object,
		// not to either optics object.
		Real32RunSettings real32runSettings = this;
		// No version check comes first, so calling this on settings that are already current
		// applies the same values again.
		real32runSettings.settingsVersion().set(CURRENT_SETTINGS_VERSION);
        real32runSettings.normaliseIntensityValues().set(true);

		return upgradeResults;
	}

	@Override
	public void useNewDyeCalibration(FSODyeCalibration calibration) 
	{
		// Inserting at index 0 keeps the newest calibration first; dyeCalibrations is left
		// unchanged.
		allDyeCalibrations().get().add(0, calibration);
	}
	
	@Override
	public Prop<Boolean> locked()
	{
		return locked;
	}
	
	public Prop<Boolean> noExcitation()
	{
		return noExcitation;
	}

	public Prop<Boolean> fullImages()
	{
		return fullImages;
	}

	public Prop<Boolean> diagnostics()
	{
		return diagnostics;
	}

	public Prop<Boolean> disablePreheatBlock()
	{
		return disablePreheatBlock;
	}
	
	public Prop<Boolean> separatePosNegAcquisitions()
	{
		return separatePosNegAcquisitions;
	}

	public Prop<Integer> darkModulo()
	{
		return darkModulo;
	}
	
	public Prop<Integer> continuousDarkModulo()
	{
		return continuousDarkModulo;
	}
	
	public Prop<Integer> settingsVersion()
	{
		return settingsVersion;
	}

	public Prop<Boolean> keithley()
	{
		return keithley;
	}

	public Prop<Boolean> hgar()
	{
		return hgar;
	}

	public Prop<Integer> meltDownsampleFactor()
	{
		return meltDownsampleFactor;
	}
	
	public Prop<Integer> vblank()
	{
		return vblank;
	}
    
	public Prop<String> keithleyAddress()
    {
        return keithleyAddress;
    }
    
    public Prop<Double> keithleyMaxResistance()
    {
        return keithleyMaxResistance;
    }
	
	public Prop<Boolean> spectralCalibrationDisabled()
	{
		return spectralCalibrationDisabled;
	}

	public Prop<Boolean> integrateByRows()
	{
		return integrateByRows;

	}

	public Prop<Integer> rowsIntegration()
	{
		return rowsIntegration;
	}
	
	public Prop<String> instrumentId()
	{
		return instrumentId;
	}

	public Prop<SimpleOpticsSettings> simpleOpticsSettings()
	{
		return simpleOpticsSettings;
	}
	
	public Prop<AdvancedOpticsSettings> advancedOpticsSettings()
	{
		return advancedOpticsSettings;
	}

	public Prop<Boolean> useAdvancedOpticsSettings()
	{
		return useAdvancedOpticsSettings;
	}
	
	@Override
	public Prop<CMap<Dye, FSODyeCalibration>> dyeCalibrations() 
	{
		return dyeCalibrations;
	}

	public Prop<CList<FSODyeCalibration>> allDyeCalibrations() 
	{
		return allDyeCalibrations;
	}

	@Override
	public Prop<SpectralWavelengths> spectralWavelengths()
	{
		return spectralWavelengths;
	}
	
	/**
	 * Returns the advanced object when the flag is true and the simple one otherwise; with the
	 * default false, every delegating method uses simpleOpticsSettings. The flag is unboxed with
	 * booleanValue, so a null value would throw.
	 */
	private final Real32OpticsSettings usedOpticsSettings()
	{
		if (useAdvancedOpticsSettings.get().booleanValue())
		{
			return advancedOpticsSettings().get();
		}
		else
		{
			return simpleOpticsSettings().get();
		}
	}
	
	/**
	 * Gives the same answer as toOptimiseMeltAcquisitions below; both ask the active optics
	 * object.
	 */
	public final boolean optimiseMeltAcquisitions()
	{
		return usedOpticsSettings().toOptimiseMeltAcquisitions();
	}
	
	/**
	 * This and the three methods after it pick the active optics object on each call, so switching
	 * the flag changes their answers at once.
	 */
	@Override
	public double expectedSingleAcquisitionTime(RunState runState)
	{
		return usedOpticsSettings().expectedSingleAcquisitionTime(runState);
	}

	@Override
	public double expectedContinuousAcquisitionInterval(RunState runState)
	{
		return usedOpticsSettings().expectedContinuousAcquisitionInterval(runState);
	}
	
	@Override
	public double continuousAcquisitionScalingFactor(Real32OpticsHardwareVariant variant)
	{
		return usedOpticsSettings().continuousAcquisitionScalingFactor(variant);

	}
	@Override
	public double singleAcquisitionScalingFactor(Real32OpticsHardwareVariant variant)
	{
		return usedOpticsSettings().singleAcquisitionScalingFactor(variant);
	}
	
	/**
	 * Both optics objects are stored, not only the active one.
	 */
	@Override
	public void storeAsRun()
	{
		advancedOpticsSettings.get().storeAsRun();
		simpleOpticsSettings.get().storeAsRun();
	}

	@Override
	public Real32OpticsPayloads toPayloads(int indexForSampleControl, boolean joinedAcquisition, double expectedTotalAcquisitionTime)
	{
		// Writes the active settings to standard output before building payloads from them.
		System.out.println("Real32RunSettings: Used optic settings are " + usedOpticsSettings());
		return usedOpticsSettings().toPayloads(indexForSampleControl, joinedAcquisition, expectedTotalAcquisitionTime);
	}

	@Override
	public boolean toOptimiseMeltAcquisitions()
	{
		return usedOpticsSettings().toOptimiseMeltAcquisitions();
	}

	public Prop<Boolean> filterStepper()
	{
		return filterStepper;
	}
	public Prop<Boolean> servoShutter()
	{
		return servoShutter;
	}

	public Prop<Boolean> useDark()
	{
        return useDark;
    }
    
	/**
	 * Returns true unless god mode is enabled, in which case the useDark property decides; with
	 * god mode off and useDark false, the result is still true.
	 */
	public boolean reallyUseDark()
	{
        if (PCR.godModeEnabled())
        	return useDark().get();
            
        return true;
    }

	@Override
	public boolean useFullHoldAcquisitionsValue()
	{
		return usedOpticsSettings().useFullHoldAcquisitionsValue();
	}
	
	@Override
	public final Prop<Boolean> useFullHoldAcquisitions()
	{
		return useFullHoldAcquisitions;
	}
	
	/**
	 * Always true, whatever the optics settings are.
	 */
	@Override
	public boolean supportsAdaptiveDeconvolution()
	{
		return true;
	}

	/**
	 * The removal and the insertion at index 0 happen between Props.acquire and Props.release, and
	 * release sits in finally so it runs even if a list call throws. Only allDyeCalibrations
	 * changes here.
	 */
	public void replaceDyeCalibration(FSODyeCalibration calibration, FSODyeCalibration newCalibration)
	{
		Props.acquire();
		try
		{
			allDyeCalibrations().get().remove(calibration);
			allDyeCalibrations().get().add(0, newCalibration);
		}
		finally
		{
			Props.release();
		}
	}

	/**
	 * Removes the calibration from the list, then removes the dyeCalibrations entry keyed by the
	 * calibration's own dye, passing the calibration as the value. The dye is read inside the
	 * acquired section.
	 */
	public void removeDyeCalibration(FSODyeCalibration calibration)
	{
		Props.acquire();
		try
		{
			allDyeCalibrations().get().remove(calibration);
			dyeCalibrations().get().remove(calibration.dye().get(), calibration);
		}
		finally
		{
			Props.release();
		}
	}
}
