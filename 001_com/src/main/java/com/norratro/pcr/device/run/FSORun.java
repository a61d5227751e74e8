/*
 * Adds FSO-specific settings and acquisitions properties to a run. The toFSOSettings path step
 * reaches the settings property from a run, so dependent paths can continue into
 * FSODeviceRunSettings.
 */
package com.norratro.pcr.device.run;

import com.norratro.pcr.acquisition.fso.impl.FSOAcquisitions;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * {@link Run} that is specific to FSO devices
 * 
 *
 */
public interface FSORun extends Run
{
    public Prop<FSODeviceRunSettings> fsoSettings();
    
    public Prop<FSOAcquisitions> fsoAcquisitions();
    
    public static final PathStep<FSORun, FSODeviceRunSettings> toFSOSettings = 
        new PathStep<FSORun, FSODeviceRunSettings>()
    {
        public Prop<FSODeviceRunSettings> transform(FSORun from)
        {
            return from.fsoSettings();
        }
    };
}
