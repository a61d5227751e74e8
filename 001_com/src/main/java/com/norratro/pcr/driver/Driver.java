package com.norratro.pcr.driver;

import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

/**
 * A driver for a type of {@link Instrument}
 * 
 */
public interface Driver extends Bean, Named, Illustrated
{
    /**
     * A name for this driver type, unique among drivers
     */
    public Prop<String> typeName();
    
    /**
     * All dyes that this can work with in at least some wells
     */
    public Prop<CList<Dye>> availableDyes();
    
    /**
     * Create an empty PCR run instance, which will be appropriately set to execute
     * on this instrument type.
     */
    public Run createRun();
    
    /**
     * Longer text description of what the instrument can do
     */
    public Prop<String> description();

    /**
     * Choose an instance of a driver from a list to use
     * @return instance of a driver
     */
    public Instrument chooseInstrument();

    /**
     * Prepare a USB instrument
     * @param instrument - instrument to prepare
     * @return success
     */
    public boolean prepareUSBInstrument(Instrument instrument);

    /**
     * @return boolean if driver relates to a physical PCR instrument
     */
    public boolean isPhysicalInstrumentDriver();

    /**
     * Path step from a driver to the dyes it supports in at least some wells; used to build the
     * dye choices for each driver.
     */
    public static final PathStep<Driver, CList<Dye>> toAvailableDyes = new PathStep<Driver, CList<Dye>>()
    {
        @Override
        public Prop<CList<Dye>> transform(Driver from)
        {
            return from.availableDyes();
        }
    };

}
