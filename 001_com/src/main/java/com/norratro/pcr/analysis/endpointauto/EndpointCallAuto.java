package com.norratro.pcr.analysis.endpointauto;

import org.tornetro.bean.Bean;
import org.tornetro.curve.HasCurve;
import org.tornetro.properties.Prop;

/**
 * A call during a single cycle, indicating positive or negative 
 * for the given input sample
 * 
 *
 */
public interface EndpointCallAuto extends Bean, HasCurve {

	/**
	 * Response and call for the first target; response2 and call2 cover the second.
	 */
	Prop<Double> response1();
	
	Prop<Double> response2();
	
	/**
	 * True when the sample is called positive for the first target.
	 */
	Prop<Boolean> call1();
	
	Prop<Boolean> call2();
}
