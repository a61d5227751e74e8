/*
 * Declares a quantification result bean whose estimated quantity is held in a Prop<Double>.
 */
package com.norratro.pcr.analysis.quantification;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Quantification result (call).
 */
public interface AQCall extends Bean {
	Prop<Double> estimatedQuantity();
}
