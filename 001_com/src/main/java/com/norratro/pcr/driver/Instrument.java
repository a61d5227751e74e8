package com.norratro.pcr.driver;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

/**
 * An instance of a device available on the system.
 * This must always be one of the {@link Driver} types
 */
public interface Instrument extends Bean, Named, Illustrated
{
    /**
     * Boolean flag that stores information about instrument:
     * True - instrument is a USB instrument
     * False - instrument is internal instrument
     */
    public Prop<Boolean> isUSB();
    /**
     * Path to the USB device in case the isUSB is true
     */
    public Prop<String> usbFile();
    
    /**
     * Look-friendly / machine-readable id string of the instrument.
     */
    public Prop<String> id();
}
