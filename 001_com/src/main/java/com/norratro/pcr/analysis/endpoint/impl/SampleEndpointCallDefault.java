package com.norratro.pcr.analysis.endpoint.impl;

import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.analysis.endpoint.SampleEndpointCall;
import com.norratro.pcr.wells.Sample;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

/**
 * Default {@link SampleEndpointCall}
 */
public class SampleEndpointCallDefault extends BeanDefault implements
	SampleEndpointCall
{

	/**
	 * Sample of the result
	 */
	private final Prop<Sample> sample;

	/**
	 * Call made on the sample
	 */
	private final Prop<EndpointCall> call;

	/**
	 * Constructs a SampleEndpointCall
	 * 
	 * @param sample
	 * @param call
	 */
	@Using(
	{ "sample", "call" })
	public SampleEndpointCallDefault(Sample sample, EndpointCall call)
	{
		// Both values are stored as given, with no null check. The annotation maps the constructor
		// parameters to the sample and call properties.
		this.sample = create(Sample.class, "sample", sample);
		this.call = create(EndpointCall.class, "call", call);
	}

	@Override
	public Prop<Sample> sample()
	{
		return sample;
	}

	@Override
	public Prop<EndpointCall> call()
	{
		return call;
	}

}
