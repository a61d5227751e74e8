/*
 * Checks the statistics helpers and the propagation of errors, each value carried as a (value,
 * error) pair in x and y.
 */
package com.norratro.maths.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class MathsUtilsTest {

	@Test
	void populationStatistics() {
		List<Double> values = Arrays.asList(2.0, 4.0, 4.0, 4.0, 5.0, 5.0, 7.0, 9.0);
		Vec meanAndSD = MathsUtils.meanAndSD(values);
		assertEquals(5.0, meanAndSD.x(), 1e-12);
		assertEquals(2.0, meanAndSD.y(), 1e-12);
		// Population variance divides by n: the squared deviations 9+1+1+1+0+0+4+16 = 32 over 8
		// give 4, and the SD is 2.
		assertEquals(4.0, MathsUtils.variance(values), 1e-12);
		assertEquals(4.0, MathsUtils.geometricMean(Arrays.asList(2.0, 8.0)), 1e-12);
		// (1·1 + 3·3) / (1 + 3) = 2.5.
		assertEquals(2.5, MathsUtils.weightedMean(Arrays.asList(1.0, 3.0), Arrays.asList(1.0, 3.0)), 1e-12);
		assertEquals(7, MathsUtils.maxIndex(values));
	}

	@Test
	void errorPropagation() {
		Vec sum = MathsUtils.addErrors(Vecs.xy(10, 3), Vecs.xy(20, 4));
		assertEquals(30.0, sum.x(), 1e-12);
		assertEquals(5.0, sum.y(), 1e-12);
		// Subtraction adds the errors in quadrature just as addition does, giving √(9 + 16) = 5.
		assertEquals(5.0, MathsUtils.subtractErrors(Vecs.xy(10, 3), Vecs.xy(20, 4)).y(), 1e-12);
		Vec product = MathsUtils.multiplyErrors(Vecs.xy(10, 1), Vecs.xy(20, 2));
		assertEquals(200.0, product.x(), 1e-12);
		// The relative errors 0.1 and 0.1 add in quadrature to √0.02 of the product 200.
		assertEquals(200 * Math.sqrt(0.02), product.y(), 1e-12);
		// Errors 3 and 4 give √(9 + 16) / 2 = 2.5 for the mean of two values.
		assertEquals(2.5, MathsUtils.meanWithErrors(Arrays.asList(Vecs.xy(1, 3), Vecs.xy(2, 4))).y(), 1e-12);
	}
}
