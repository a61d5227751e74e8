/*
 * Adds FSO dye calibrations to spectral run settings: a property holding one calibration per dye,
 * plus a method to adopt a new calibration. The static path step below lets property paths reach
 * that map from a settings object.
 */
package com.norratro.pcr.device.run;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.fso.SpectralDeviceRunSettings;
import com.norratro.pcr.dye.Dye;

import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * Settings which apply to a spectral acquisition run, beyond those defined in {@link DeviceRunSettings}
 * 
 */
public interface FSODeviceRunSettings extends SpectralDeviceRunSettings
{
    public Prop<CMap<Dye, FSODyeCalibration>> dyeCalibrations();
    
    public void useNewDyeCalibration(FSODyeCalibration dyeCalibration);
    
    /**
     * The transform only returns the settings' own dyeCalibrations() property, so paths built on
     * it track that property rather than a copy.
     */
    public static final PathStep<FSODeviceRunSettings, CMap<Dye, FSODyeCalibration>> toDyeCalibrations = 
        new PathStep<FSODeviceRunSettings, CMap<Dye, FSODyeCalibration>>()
    {
        public Prop<CMap<Dye, FSODyeCalibration>> transform(FSODeviceRunSettings from)
        {
            return from.dyeCalibrations();
        }
    };
}
