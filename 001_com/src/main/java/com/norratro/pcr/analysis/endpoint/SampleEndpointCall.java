package com.norratro.pcr.analysis.endpoint;

import com.norratro.pcr.wells.Sample;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Represents a sample and the response-call corresponding to it.
 * 
 */
public interface SampleEndpointCall extends Bean {
	/**
	 * Sample.
	 * 
	 * @return sample
	 */
	Prop<Sample> sample();
	
	/**
	 * Endpoint call.
	 * 
	 * @return endpoint call
	 */
	Prop<EndpointCall> call();
}
