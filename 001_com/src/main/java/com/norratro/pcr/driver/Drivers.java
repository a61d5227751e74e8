/*
 * Exposes the known drivers both as a list property and as a map property keyed by type name. The
 * toContents path step lets property paths reach the list from a Drivers object.
 */
package com.norratro.pcr.driver;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * List of all available Drivers
 */
public interface Drivers extends Bean
{

    public Prop<CList<Driver>> contents();

    public Prop<CMap<String, Driver>> driversByType();

    public static final PathStep<Drivers, CList<Driver>> toContents = new PathStep<Drivers, CList<Driver>>()
    {
        @Override
        public Prop<CList<Driver>> transform(Drivers from)
        {
            return from.contents();
        }
    };

}
