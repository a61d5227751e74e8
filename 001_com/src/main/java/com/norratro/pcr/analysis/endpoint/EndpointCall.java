package com.norratro.pcr.analysis.endpoint;

import org.tornetro.bean.Bean;
import org.tornetro.curve.HasCurve;
import org.tornetro.properties.Prop;

/**
 * Represents a sample response and the calls corresponding to it.
 * 
 *
 */
public interface EndpointCall extends Bean, HasCurve {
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
	
	/**
	 * Positive/negative call.
	 * 
	 * @return positive/negative call
	 */
	Prop<Boolean> call1();
	
	/**
	 * Alternative positive/negative call.
	 * 
	 * @return alternative positive/negative call
	 */
	Prop<Boolean> call2();
}
