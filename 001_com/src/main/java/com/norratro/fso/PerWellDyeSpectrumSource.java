/*
 * Declares a lookup returning a dye's spectrum for one given well.
 */
package com.norratro.fso;

import com.norratro.pcr.dye.Dye;

import java.util.List;

public interface PerWellDyeSpectrumSource {
	
	public List<Double> dyeSpectrum(Dye dye, int well);

}
