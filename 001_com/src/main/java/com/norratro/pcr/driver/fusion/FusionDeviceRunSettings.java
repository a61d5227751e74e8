/*
 * Holds fixed default settings for a fused run: locked starts true, the description starts as a
 * fixed text, and full hold acquisitions start off. Each setting is a property created on this
 * bean at construction.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * Settings of a fusion run
 *
 */
class FusionDeviceRunSettings extends BeanDefault implements DeviceRunSettings {
    /**
     * Can settings be changed
     */
    private Prop<Boolean> locked = create("locked", true);

    /**
     * Usually user-entered comment for the run
     */
    private Prop<String> description = create("description", "Run fusion.");

     private Prop<Boolean> useFullHoldAcquisitions = create("useFullHoldAcquisitions", false);

    @Override
    public Prop<Boolean> locked()
    {
        return locked;
    }

    @Override
    public Prop<String> description()
    {
        return description;
    }

    @Override
    public Prop<Boolean> useFullHoldAcquisitions()
    {
        return useFullHoldAcquisitions;
    }

    @Override
    public DeviceRunSettingsUpdateResults updateRunSettings() {
        // Every call returns a new result constructed with 0.0, without reading or changing any
        // property.
        return new DeviceRunSettingsUpdateResults(0.0);
    }
}
