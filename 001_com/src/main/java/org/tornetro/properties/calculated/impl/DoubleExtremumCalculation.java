package org.tornetro.properties.calculated.impl;

import java.util.List;

import org.tornetro.properties.Prop;

/**
 * {@link ListCalculation} of the least or greatest value of props of doubles, skipping nulls
 * (null when all are null)
 */
public class DoubleExtremumCalculation implements ListCalculation<Prop<Double>, Double> {

	private final boolean max;

	private DoubleExtremumCalculation(boolean max) {
		this.max = max;
	}

	/**
	 * @return calculation of the least value
	 */
	public static DoubleExtremumCalculation min() {
		return new DoubleExtremumCalculation(false);
	}

	/**
	 * @return calculation of the greatest value
	 */
	public static DoubleExtremumCalculation max() {
		return new DoubleExtremumCalculation(true);
	}

	@Override
	public Double calculate(List<? extends Prop<Double>> sources) {
		Double result = null;
		for (Prop<Double> source : sources) {
			Double d = source.get();
			// With a strict comparison, the first of equal values is kept. A NaN is kept only if
			// it comes first, since comparisons with NaN are false. An empty list gives null.
			if (d != null && (result == null || (max ? d > result : d < result))) {
				result = d;
			}
		}
		return result;
	}
}
