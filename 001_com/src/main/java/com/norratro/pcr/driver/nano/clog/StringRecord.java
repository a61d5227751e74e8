/*
 * Bean for a decoded log record that carries free text. StringRecordConverter builds it with the
 * type index it was given.
 */
package com.norratro.pcr.driver.nano.clog;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class StringRecord
extends BeanDefault
implements Record
{
	private final Prop<DateTime> time;
	private final Prop<Integer> type;
	private final Prop<String> string;
	
	public StringRecord(DateTime time, int type, String string)
	{
		this.time = create("time", time);
		this.type = create("type", type);
		this.string = create("string", string);
	}

	@Override
	public Prop<DateTime> time()
	{
		return time;
	}

	@Override
	public Prop<Integer> type()
	{
		return type;
	}

	public Prop<String> string()
	{
		return string;
	}
	
	@Override
	public String toString() {
		// The string is wrapped in single quotes so that leading or trailing spaces stay visible.
		return "String message, type " + type().get() + ", time " + time().get() + ", string '" + string().get() + "'";
	}
}
