/*
 * Bean wrapping an editable list of TemperaturePointNano. Instances come only from create(),
 * because the constructor is private.
 */
package com.norratro.pcr.driver.nano.temperature;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.list.ListProp;

public class TemperaturesNano
extends BeanDefault
{
	private final ListProp<TemperaturePointNano> contents = editableList(TemperaturePointNano.class,
		"contents");
	
	public static final TemperaturesNano create()
	{
		return new TemperaturesNano();
	}
	
	private TemperaturesNano()
	{
		// The field initializer has already run, so contents is set here and can be tagged with
		// its metadata.
		contents.get().features().putMetadata("Do not undo");
	}
	
	public ListProp<TemperaturePointNano> contents()
	{
		return contents;
	}
}
