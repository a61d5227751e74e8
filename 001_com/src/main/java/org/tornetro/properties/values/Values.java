package org.tornetro.properties.values;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.tornetro.comparison.ComparisonType;

import org.tornetro.info.PropEditability;
import org.tornetro.properties.exception.InvalidValueException;

/**
 * Ready-made {@link ValueProcessor}s
 */
public final class Values {

	private Values() {
	}

	/**
	 * Editable processor changing values through a function
	 */
	private abstract static class Editable<T> implements ValueProcessor<T> {
		@Override
		public PropEditability getEditability() {
			return PropEditability.EDITABLE;
		}
	}

	/**
	 * @param processors applied in order, each to the result of the one before
	 * @return a processor applying all of them; editable only if all are
	 */
	public static <T> ValueProcessor<T> composite(List<ValueProcessor<T>> processors) {
		// Copied so that later changes to the caller's list don't change what this processor does.
		final List<ValueProcessor<T>> list = new ArrayList<ValueProcessor<T>>(processors);
		return new ValueProcessor<T>() {
			@Override
			public T process(T value) {
				for (ValueProcessor<T> p : list) {
					// Each processor gets the result of the one before, so order matters: a
					// refusal placed after a clip tests the clipped value. An exception from any
					// one stops the rest.
					value = p.process(value);
				}
				return value;
			}

			@Override
			public PropEditability getEditability() {
				for (ValueProcessor<T> p : list) {
					// One read-only member is enough to make the whole read-only.
					if (p.getEditability() == PropEditability.READ_ONLY) {
						return PropEditability.READ_ONLY;
					}
				}
				// An empty list is editable and returns every value unchanged.
				return PropEditability.EDITABLE;
			}
		};
	}

	/**
	 * @param min the least value
	 * @return a processor raising values below min to min
	 */
	public static <T extends Comparable<T>> ValueProcessor<T> clipMoreThanOrEqual(final T min) {
		return new Editable<T>() {
			@Override
			public T process(T value) {
				if (value == null) {
					throw new InvalidValueException("Null value");
				}
				return value.compareTo(min) < 0 ? min : value;
			}
		};
	}

	/**
	 * @param max the greatest value
	 * @return a processor lowering values above max to max
	 */
	public static <T extends Comparable<T>> ValueProcessor<T> clipLessThanOrEqual(final T max) {
		return new Editable<T>() {
			@Override
			public T process(T value) {
				if (value == null) {
					throw new InvalidValueException("Null value");
				}
				return value.compareTo(max) > 0 ? max : value;
			}
		};
	}

	/**
	 * @param decimalPlaces number of decimal places kept
	 * @return a processor rounding values
	 */
	public static ValueProcessor<Double> round(final int decimalPlaces) {
		// Worked example: 2 places gives scale 100, so 3.14159 becomes 314.159, rounds to 314, and
		// comes back as 3.14. Negative places round to tens and above: -1 gives scale 0.1, so 1234
		// becomes 123.4, then 123, then 1230.
		final double scale = Math.pow(10, decimalPlaces);
		return new Editable<Double>() {
			@Override
			public Double process(Double value) {
				if (value == null) {
					throw new InvalidValueException("Null value");
				}
				// Math.round rounds halves up and returns a long; dividing by the double scale
				// makes it a double again.
				return Math.round(value * scale) / scale;
			}
		};
	}

	/**
	 * @param type how values compare with the bound
	 * @param bound the bound
	 * @return a processor refusing values that do not compare with the bound as given
	 */
	public static <T extends Comparable<? super T>> ValueProcessor<T> comparison(final ComparisonType type, final T bound) {
		return new Editable<T>() {
			@Override
			public T process(T value) {
				// The null test comes first, so the comparison type never sees a null value.
				if (value == null || !type.compare(value, bound)) {
					throw new InvalidValueException("Value " + value + " is not " + type + " " + bound);
				}
				return value;
			}
		};
	}

	/**
	 * @param lower test of the lower end of the range
	 * @param upper test of the upper end of the range
	 * @return a processor refusing values that fail either test
	 */
	public static <T> ValueProcessor<T> range(final Predicate<T> lower, final Predicate<T> upper) {
		return new Editable<T>() {
			@Override
			public T process(T value) {
				// The predicates get the value as it is, null included. Upper is tested only if
				// lower passes.
				if (!lower.test(value) || !upper.test(value)) {
					throw new InvalidValueException("Value " + value + " is out of range");
				}
				return value;
			}
		};
	}
}
