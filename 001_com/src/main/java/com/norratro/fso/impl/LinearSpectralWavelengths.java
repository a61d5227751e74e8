package com.norratro.fso.impl;

import com.norratro.fso.SpectralWavelengths;

import java.text.DecimalFormat;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;

/**
 * SpectralWavelengths implementation, assuming linearly evenly spaced wavelengths
 *   
 * @see SpectralWavelengths
 */
public class LinearSpectralWavelengths extends BeanDefault implements SpectralWavelengths, Immutable {
	private static final DecimalFormat format = new DecimalFormat("0.##");
	
	/**
	 * SD we use for filter from Venkman0.1
	 */
	public static final double VENKMAN_FILTER_SD = 0.5;
	
	/**
	 * Radius of filter from Venkman0.1
	 */
	public static final int VENKMAN_FILTER_RADIUS = 10;
	
	/**
	 * @return wavelengths for Venkman0.1
	 */
	public static final LinearSpectralWavelengths createForVenkman01() {
		// 121 channels at a 2nm stride span 510 to 750nm.
		return new LinearSpectralWavelengths(510, 2, 121);
	}
	
	/**
	 * @return wavelengths for Stantz
	 */
	public static final LinearSpectralWavelengths createForStantz() {
		// Same range as Venkman0.1, 510 to 750nm in 2nm steps.
		return new LinearSpectralWavelengths(510, 2, 121);
	}
	
	/**
	 * Wavelength of first channel (nm)
	 */
	private final Prop<Double> firstWavelength;
	
	/**
	 * Stride between wavelengths (nm)
	 */
	private final Prop<Double> wavelengthStride;
	
	/**
	 * Number of wavelengths
	 */
	private final Prop<Integer> wavelengthCount;
	
	/**
	 * Create
	 */
	@Using({"firstWavelength", "wavelengthStride", "wavelengthCount"})
	public LinearSpectralWavelengths(double firstWavelength, double wavelengthStride,
			int wavelengthCount) {
		this.firstWavelength = create("firstWavelength", firstWavelength);
		this.wavelengthStride = create("wavelengthStride", wavelengthStride);
		this.wavelengthCount = create("wavelengthCount", wavelengthCount);
	}
	
	/**
	 * @return firstWavelength
	 */
	public Prop<Double> firstWavelength() {
		return firstWavelength;
	}
	
	/**
	 * @return wavelengthStride 
	 */
	public Prop<Double> wavelengthStride() {
		return wavelengthStride;
	}
	
	/**
	 * @return wavelengthCount
	 */
	public Prop<Integer> wavelengthCount() {
		return wavelengthCount;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public double indexToWavelength(int index) {
		// Not bounds checked; for example index 3 with a 510nm start and 2nm stride gives 516nm,
		// and out-of-range indices extrapolate.
		return firstWavelength.get() + wavelengthStride.get() * ((double) index);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int size() {
		return wavelengthCount.get();
	}
	
	@Override
	public String toString() {
		// Last wavelength is first + stride * (count - 1); for 510, 2 and 121 this prints
		// "510-750nm, 121 x 2nm channels.".
		return format.format(firstWavelength.get()) + "-" + format.format((firstWavelength.get()
				+ wavelengthStride.get()*(wavelengthCount.get()-1))) + "nm, "
				+ size() + " x " + format.format(wavelengthStride.get()) + "nm channels.";
	}
}
