package com.norratro.pcr.analysis.endpoint;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Represents a sample response.
 * 
 *
 */
public interface EndpointResponse extends Bean {
	/**
	 * Endpoint response.
	 * 
	 * @return endpoint response
	 */
	Prop<Double> response1();
	
	/**
	 * Alternative endpoint response.
	 * 
	 * @return alternative endpoint response
	 */
	Prop<Double> response2();
}
