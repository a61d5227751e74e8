package com.norratro.pcr.analysis.endpoint.impl;

import com.norratro.pcr.analysis.endpoint.EndpointResponse;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

/**
 * Default {@link EndpointResponse}
 */
public class EndpointResponseDefault extends BeanDefault implements
	EndpointResponse
{

	/**
	 * Endpoint fluorescence for channel 1
	 */
	private final Prop<Double> response1;

	/**
	 * Endpoint fluorescence for channel 2
	 */
	private final Prop<Double> response2;

	/**
	 * Construct an {@link EndpointResponse} with the given response values.
	 * 
	 * @param response1
	 * @param response2
	 */
	@Using(
	{ "response1", "response2" })
	public EndpointResponseDefault(Double response1, Double response2)
	{
		// Takes boxed Doubles, so a null response is stored as given. The annotation names the
		// constructor parameters for the properties they fill.
		this.response1 = create("response1", response1);
		this.response2 = create("response2", response2);
	}

	@Override
	public Prop<Double> response1()
	{
		return response1;
	}

	@Override
	public Prop<Double> response2()
	{
		return response2;
	}

}
