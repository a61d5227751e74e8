/*
 * Bean holding one string, returned by toString; used as purpose combo entries.
 */
package com.norratro.pcr.config;

import org.tornetro.bean.impl.BeanDefault;

class StringBean extends BeanDefault
{
	
	public StringBean(String value)
	{
		super();
		this.value = value;
	}

	String value;
	
	public String toString()
	{
		return value;
	}
	
}
