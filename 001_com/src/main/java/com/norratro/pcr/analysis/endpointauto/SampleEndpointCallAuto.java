/*
 * Pairs a sample with its endpoint call, both held as bean properties.
 */
package com.norratro.pcr.analysis.endpointauto;

import com.norratro.pcr.wells.Sample;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

public interface SampleEndpointCallAuto extends Bean {

	Prop<Sample> sample();
	
	Prop<EndpointCallAuto> call();
	
}
