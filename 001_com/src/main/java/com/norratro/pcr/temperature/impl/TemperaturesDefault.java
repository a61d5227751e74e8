/*
 * Bean holding an editable list of temperature readings. Instances come only from create(), which
 * runs the private constructor that tags the list with "Do not undo" metadata.
 */
package com.norratro.pcr.temperature.impl;

import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.pcr.temperature.Temperatures;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.list.ListProp;

public class TemperaturesDefault extends BeanDefault implements Temperatures
{
    private final ListProp<TemperaturePoint> contents =
        editableList(TemperaturePoint.class, "contents");
    
    public static final TemperaturesDefault create()
    {
        return new TemperaturesDefault();
    }
    
    private TemperaturesDefault()
    {
        // Done in the only constructor, so every instance made through create() carries this tag
        // on its list.
        contents.get().features().putMetadata("Do not undo");
    }
    
    @Override
    public ListProp<TemperaturePoint> contents()
    {
        return contents;
    }
    
}
