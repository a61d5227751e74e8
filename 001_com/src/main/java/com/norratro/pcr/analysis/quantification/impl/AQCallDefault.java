/*
 * Holds a single estimated quantity as a named Prop, implementing the AQCall result.
 */
package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.pcr.analysis.quantification.AQCall;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

public class AQCallDefault extends BeanDefault implements AQCall {

	private final Prop<Double> estimatedQuantity;

	public AQCallDefault(double estQ) {
		// The primitive value is boxed into a Double for the Prop.
		estimatedQuantity = create("estimatedQuantity", estQ); 
	}
	
	@Override
	public Prop<Double> estimatedQuantity() {
		return estimatedQuantity;
	}

	
	
}
