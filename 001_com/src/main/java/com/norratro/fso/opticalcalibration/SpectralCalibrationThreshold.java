package com.norratro.fso.opticalcalibration;

import java.text.DecimalFormat;
import java.text.Format;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.DoubleExtremumCalculation;

/**
 * An individual emission line in the spectral calibration process.
 */
public class SpectralCalibrationThreshold extends BeanDefault implements HThreshold {
	
	/** Format for numbers in {@link #toString()} */
	private static final Format format = new DecimalFormat("0.##");
	
	/** The name of the emission line */
	private final Prop<String> name;
	
	/**
	 * The two horizontal ends of the line. They may be given in either order; minX and maxX give
	 * the ordered values.
	 */
	private final Prop<Double> x1;
	
	private final Prop<Double> x2;
	
	private final Prop<Double> y;
	
	private final Prop<Double> minX;
	
	private final Prop<Double> maxX;
	
	/** The true wavelength of the emission line */
	private final Prop<Double> wavelength;
	
	/** The realtive intensity of the emission line if normalised against its peak intensity */
	private final Prop<Double> intensity;
	
	/**
	 * Default constructor
	 */
	public SpectralCalibrationThreshold() {
		// Defaults: x span 0 to 1, y 0.5, wavelength 600 nm, relative intensity 1.
		this("Emission Line", 0.0, 1.0, 0.5, 600, 1.0);
	}


	/**
	 * Constructor
	 * @param name
	 * @param x1
	 * @param x2
	 * @param y
	 * @param wavelength
	 * @param intensity
	 */
	public SpectralCalibrationThreshold(String name, double x1, double x2, double y, double wavelength, double intensity) {
		this.name = editable("name", name);
		this.x1 = editable("x1", x1);
		this.x2 = editable("x2", x2);
		this.y = editable("y", y);
		this.wavelength = editable("wavelength", wavelength);
		this.intensity = editable("intensity", intensity);
	
		// Min and max of the two x values
		minX = listCalculated(
				Double.class, "minX", DoubleExtremumCalculation.min(), this.x1, this.x2);
		// minX and maxX are recalculated whenever x1 or x2 changes.
		maxX = listCalculated(
				Double.class, "maxX", DoubleExtremumCalculation.max(), this.x1, this.x2);
		
		// Don't include hidden values in tables
		minX.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
		// These props only mirror x1 and x2, so they are tagged to stay out of table row views.
		maxX.features().putMetadata("OMIT_FROM_TABLE_ROW_VIEW");
	}

	/**
	 * @return the x1
	 */
	@Override
	public Prop<Double> x1() {
		return x1;
	}
	
	/**
	 * @return the x2
	 */
	@Override
	public Prop<Double> x2() {
		return x2;
	}

	/**
	 * @see org.tornetro.graph.threshold.HThreshold#minX()
	 */
	@Override
	public Prop<Double> minX() {
		return minX;
	}
	
	/**
	 * @see org.tornetro.graph.threshold.HThreshold#maxX()
	 */
	@Override
	public Prop<Double> maxX() {
		return maxX;
	}

	/**
	 * @return the y
	 */
	@Override
	public Prop<Double> y() {
		return y;
	}
	
	/**
	 * @return the wavelength
	 */
	public Prop<Double> wavelength() {
		return wavelength;
	}
	
	/**
	 * @return the intensity
	 */
	public Prop<Double> intensity() {
		return intensity;
	}
	
	@Override
	public Prop<String> name() {
		return name;
	}
	
	@Override
	public String toString() {
		// Uses the ordered ends and at most two decimals. For example, x1 = 3, x2 = 1.5,
		// wavelength 546.074 gives "name [1.5 to 3] at 546.07nm".
		return name().get() + " [" + 
				format.format(minX().get()) + " to " +
				format.format(maxX().get()) + "] at " +
				format.format(wavelength().get()) + "nm";
	}
}
