package com.norratro.pcr.device;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Lockable;

/**
 * Run settings for a device.
 */
public interface DeviceRunSettings extends Bean, Lockable, Described 
{
	/** 
	 * Indicates whether the full acquisition time of holds will be
	 * used.
	 */
	Prop<Boolean> useFullHoldAcquisitions();
	
	/**
	 * Updates the current run settings, returning the changes made.
	 * 
	 * @return the results of the update
	 */
	DeviceRunSettingsUpdateResults updateRunSettings();
	
	/**
	 * Path step from a run settings to its useFullHoldAcquisitions property, shared so that views
	 * can bind to that flag.
	 */
	PathStep<DeviceRunSettings, Boolean> toUseFullHoldAcquisitions = new PathStep<DeviceRunSettings, Boolean>()
    {
            @Override
            public Prop<Boolean> transform(DeviceRunSettings settings)
            {
            	return settings.useFullHoldAcquisitions();
            }
    };
}
