package com.norratro.pcr.analysis.deconvolution;

import java.util.List;

import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * Values for #CMap<DeconvolutionDataKey, DeconvolutionDataValue>.
 * The value may either be a Double or a curve (List of Vec).
 */
public final class DeconvolutionDataValue implements Immutable
{
	/**
	 * Holds either a Double or a List of Vec; the getters cast without checking, so call isNumeric
	 * or isCurve first.
	 */
	final Object value;
	public DeconvolutionDataValue(Double value) {
		this.value = value;
	}
	public DeconvolutionDataValue(List<Vec> curve) {
		this.value = curve;
	}
	public boolean isNumeric() {
		return this.value instanceof Double;
	}
	public boolean isCurve() {
		return this.value instanceof List;
	}
	public Double getNumericValue() {
		return (Double)this.value;
	}
	public List<Vec> getCurveValue() {
		return (List<Vec>)this.value;
	}
}
