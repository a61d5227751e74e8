/*
 * Declares a well's two responses, its radius and angle, and a radius and angle normalized against
 * the given mx and my props.
 */
package com.norratro.pcr.analysis.endpointauto;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * The response of a well
 * 
 *
 */
public interface EndpointResponseAuto extends Bean {

	Prop<Double> response1();
	Prop<Double> response2();
	Prop<Double> radius();
	Prop<Double> angle();

	Prop<Double> normalizedRadius(Prop<Double> mx, Prop<Double> my);
	Prop<Double> normalizedAngle(Prop<Double> mx, Prop<Double> my);
	
	
	
	

}
