/*
 * Keeps the supplied drivers in a list property and derives a second property that maps each
 * driver's typeName value to that driver. The constructor first copies the iterable into a fresh
 * list, creates the contents property from it, and then builds the map calculation. The
 * calculation's source reads the contents property, so contents has to be assigned before that
 * calculation is built.
 */
package com.norratro.pcr.driver;

import java.util.HashMap;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.map.impl.MapPropDefault;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Default concrete implementation of {@link Drivers}
 */
public class DriversDefault extends BeanDefault implements Drivers
{
    private final Prop<CList<Driver>> contents;

    private final Prop<CMap<String, Driver>> driversByType;

    /**
     * New DriversDefault
     * 
     * @param drivers
     *            initial drivers to contain
     */
    public DriversDefault(Iterable<Driver> drivers)
    {
        // The iterable is copied into an owned CList before createList receives it. An empty
        // iterable gives an empty list and an empty map.
        CList<Driver> initialContents = new CListDefault<Driver>();
        for (Driver d : drivers)
        {
            initialContents.add(d);
        }
        contents = createList(Driver.class, "contents", initialContents);
        contents().get().features().putMetadata("Do not undo");
    	
        // The calculation is registered on the local initialContents list, while its body reads
        // contents.get().
        Calculation<Map<String, Driver>> driversByTypeCalculation = BuildCalculation.on(initialContents).returning(
                new Source<Map<String, Driver>>()
                {

                    @Override
                    public Map<String, Driver> get() throws NoInstanceAvailableException
                    {
                        // A new HashMap is built on every calculation. When two drivers share a
                        // typeName, the later one in list order replaces the earlier one.
                        Map<String, Driver> driversByType = new HashMap<String, Driver>();
                        for (Driver driver : contents.get())
                        {
                            driversByType.put(driver.typeName().get(), driver);
                        }
                        return driversByType;
                    }
                });

        driversByType = MapPropDefault.calculated(String.class, Driver.class, "driversByType",
                driversByTypeCalculation);
    }

    @Override
    public Prop<CList<Driver>> contents()
    {
        return contents;
    }

    @Override
    public Prop<CMap<String, Driver>> driversByType()
    {
        return driversByType;
    }

}
