/*
 * Bean that pairs a sample with an endpoint call result, each held as a property made by the
 * inherited create and returned as-is by sample() and call().
 */
package com.norratro.pcr.analysis.endpointauto.impl;

import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.SampleEndpointCallAuto;
import com.norratro.pcr.wells.Sample;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;

public class SampleEndpointCallDefaultAuto extends BeanDefault implements
		SampleEndpointCallAuto {
	private final Prop<Sample> sample;
	private final Prop<EndpointCallAuto> call;

	/**
	 * The listed names match the property names handed to create below.
	 */
	@Using({ "sample", "call" })
	public SampleEndpointCallDefaultAuto(Sample sample, EndpointCallAuto call) {
		this.sample = create(Sample.class, "sample", sample);
		this.call = create(EndpointCallAuto.class, "call", call);
	}
	
	@Override
	public Prop<Sample> sample() {
		return sample;
	}

	@Override
	public Prop<EndpointCallAuto> call() {
		return call;
	}


}
