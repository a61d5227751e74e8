/*
 * An immutable peak, located by temperature and amplitude.
 */
package com.norratro.pcr.analysis.melt;

import org.tornetro.properties.change.Immutable;

public interface MeltPeak
extends Immutable
{
	public double getTemperature();
	
	public double getAmplitude();
}
