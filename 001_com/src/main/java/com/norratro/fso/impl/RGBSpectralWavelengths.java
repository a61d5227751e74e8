/*
 * Maps three channel indices to red, green and blue wavelengths held as properties created once in
 * the constructor; createForPeanut supplies the class defaults of 650, 550 and 450 nm.
 */
package com.norratro.fso.impl;

import com.norratro.fso.SpectralWavelengths;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;

/**
 * SpectralWavelengths implementation, at the red, blue and green wavelengths
 *   
 * @see SpectralWavelengths
 * @see LinearSpectralWavelengths 
 */
public class RGBSpectralWavelengths extends BeanDefault implements SpectralWavelengths, Immutable {
	
	public static final double RED_WAVELENGTH = 650; 
	public static final double GREEN_WAVELENGTH = 550;
	public static final double BLUE_WAVELENGTH = 450;

	/**
	 * Red wavelength (nm)
	 */
	private final Prop<Double> redWavelength;
	
	/**
	 * Green wavelength (nm)
	 */
	private final Prop<Double> greenWavelength;
	
	/**
	 * Blue wavelength (nm)
	 */
	private final Prop<Double> blueWavelength;
	
	/**
	 * Create
	 */
	@Using({"redWavelength", "greenWavelength", "blueWavelength"})
	public RGBSpectralWavelengths(double red, double green, double blue) {
		redWavelength = create("redWavelength", red);
		greenWavelength = create("greenWavelength", green);
		blueWavelength = create("blueWavelength", blue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double indexToWavelength(int index) {
		// Index 0 is red and 1 is green; every other index, including negatives and 3 or more,
		// falls through to blue, so index 2 and index 7 both give the blue wavelength.
		if (index == 0) {
			return redWavelength.get();
		} else if (index == 1) {
			return greenWavelength.get();
		} else {
			return blueWavelength.get();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		// Always three channels, whatever the wavelength values, matching the three branches of
		// indexToWavelength.
		return 3;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Values print as Java doubles, so the defaults appear as 650.0nm, 550.0nm and 450.0nm.
		return "RGB Wavelengths, at " + redWavelength.get() + "nm, " 
			+ greenWavelength.get() + "nm and "
			+ blueWavelength.get() + "nm.";
	}

	/**
	 * @return a new RGBSpectralWavelengths for Peanut
	 */
	public static RGBSpectralWavelengths createForPeanut() {
		return new RGBSpectralWavelengths(RED_WAVELENGTH, GREEN_WAVELENGTH, BLUE_WAVELENGTH);
	}
}
