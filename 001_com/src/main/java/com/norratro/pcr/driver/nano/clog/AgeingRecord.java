/*
 * Bean holding one decoded ageing log record: its timestamp, its record type index and its list of
 * samples. Each value is exposed as a property created under a fixed name.
 */
package com.norratro.pcr.driver.nano.clog;

import java.util.List;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;

public class AgeingRecord
extends BeanDefault
implements Record
{
	private final Prop<DateTime> time;
	private final Prop<Integer> type;
	private final Prop<CList<AgeingSample>> samples;
	
	public AgeingRecord(DateTime time, int type, List<AgeingSample> samples)
	{
		this.time = create("time", time);
		this.type = create("type", type);
		this.samples = createList(AgeingSample.class, "samples", CListDefault.create(samples));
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

	public Prop<CList<AgeingSample>> samples()
	{
		return samples;
	}
	
	@Override
	public String toString()
	{
		// Builds multi-line text made of a header line followed by one line per sample, with each
		// line ending in a newline.
		String out = "Ageing Record at " + time.get() + ", type " + type.get() + ", Samples:\n";
		for (AgeingSample sample : samples.get())
		{
			out += sample.toString() + "\n";
		}
		return out;
	}
}
