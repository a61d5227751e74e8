package org.tornetro.util;

import org.tornetro.transformer.Transformer;

/**
 * Standard converters from {@link Number}s to specific number types
 */
public class NumberConverterDefaults
{
	/**
	 * Stateless, so one shared instance serves every caller.
	 */
	private static final Transformer<Number, Double> DOUBLE = new Transformer<Number, Double>()
	{
		@Override
		public Double transform(Number n)
		{
			// Null maps to null. Longs beyond 2^53 lose precision in doubleValue.
			return n == null ? null : Double.valueOf(n.doubleValue());
		}
	};

	private NumberConverterDefaults()
	{
	}

	/**
	 * @return converter from any number to a Double
	 */
	public static Transformer<Number, Double> getDoubleConverter()
	{
		return DOUBLE;
	}
}
