/*
 * Declares an immutable mapping from spectrum index to wavelength, with a size.
 */
package com.norratro.fso;

import org.tornetro.properties.change.Immutable;

public interface SpectralWavelengths extends Immutable {

	public double indexToWavelength(int index);
	
	public int size();
	
}
