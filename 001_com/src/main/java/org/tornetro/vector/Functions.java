package org.tornetro.vector;

import java.util.Iterator;

import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.SimpleCalculation;

/**
 * Simple functions defined as {@link Transformer}s,
 * with the common fixed ones cached so there is always only one instance 
 * of each
 */
public class Functions
{
    /**
     * @return {@link Transformer} applying the identity function.
     */
    public static Transformer<Double, Double> identity()
    {
        return id;
    }
    
    /**
     * The functions with no parameters are stateless, so one shared instance of each serves every
     * caller.
     */
    private static final Transformer<Double, Double> id = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			return input;
		}		
	};
	
    /**
     * @return {@link Transformer} dividing by a constant.
     * 
     * @param divisor The divisor
     */
    public static Transformer<Double, Double> divide(final double divisor)
    {
        // Each call builds a new instance because it captures the divisor. A divisor of 0 gives an
        // infinite or NaN result under IEEE rules rather than an exception.
        return new Transformer<Double, Double>()
    	{
    		@Override
    		public Double transform(Double input)
    		{
    			return input / divisor;
    		}		
    	};
    }
	
    /**
     * @return {@link Transformer} multiplying by a constant
     * @param factor The factor
     */
    public static Transformer<Double, Double> mult(final double factor)
    {
        return new Transformer<Double, Double>()
    	{
    		@Override
    		public Double transform(Double input)
    		{
    			return input * factor;
    		}		
    	};
    }
    
    /**
     * @return {@link Transformer} adding a constant
     * @param delta The amount to add
     */
    public static Transformer<Double, Double> add(final double delta)
    {
        return new Transformer<Double, Double>()
        {
            @Override
            public Double transform(Double input)
            {
                return input + delta;
            }       
        };
    }
    
    private static final Transformer<Double, Double> ln = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			// Math.log gives NaN for negative input and negative infinity for zero.
			return Math.log(input);
		}		
	};
	
    /**
     * @return {@link Transformer} taking natural logarithms
     */
    public static Transformer<Double, Double> ln()
    {
        return ln;
    }
    
    private static final Transformer<Double, Double> log10 = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			return Math.log10(input);
		}		
	};
	
    /**
     * @return {@link Transformer} taking logarithms base 10
     */
    public static Transformer<Double, Double> log10()
    {
        return log10;
    }
	
	/**
	 * @param base Base
	 * @return {@link Transformer} taking (base) to the power (argument)
	 */
	public static Transformer<Double, Double> toThePowerOfX(final double base)
	{
		return new Transformer<Double, Double>()
		{
			@Override
			public Double transform(Double input)
			{
				return Math.pow(base, input);
			}		
		};
	}
	
	/**
	 * @param power Power to raise argument to
	 * @return {@link Transformer} raising argument to (power)
	 */
	public static Transformer<Double, Double> xToThePowerOf(final double power)
	{
		return new Transformer<Double, Double>()
		{
			@Override
			public Double transform(Double input)
			{
				return Math.pow(input, power);
			}		
		};
	}
	
	private static final Transformer<Double, Double> sin = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			return Math.sin(input);
		}		
	};
	
    /**
     * @return {@link Transformer} taking sin of argument in radians
     */
    public static Transformer<Double, Double> sin()
    {
        return sin;
    }
	
	private static final Transformer<Double, Double> cos = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			return Math.cos(input);
		}		
	};
	
    /**
     * @return {@link Transformer} taking cos of argument in radians
     */
    public static Transformer<Double, Double> cos()
    {
        return cos;
    }
	
	private static final Transformer<Double, Double> tan = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			return Math.tan(input);
		}		
	};
	
    /**
     * @return {@link Transformer} taking tan of argument in radians
     */
    public static Transformer<Double, Double> tan()
    {
        return tan;
    }
	
    /** 2 * pi */
    private static final double TWO_PI = 2 * Math.PI;
	
	private static final Transformer<Double, Double> deg2rad = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			// Degrees are divided by 360 before scaling by 2 pi, so 180 degrees gives pi.
			return input / 360 * TWO_PI;
		}		
	};
	
    /**
     * @return {@link Transformer} converting degrees to radians 
     */
    public static Transformer<Double, Double> deg2rad()
    {
        return deg2rad;
    }
    
    private static final Transformer<Double, Double> rad2deg = new Transformer<Double, Double>()
	{
		@Override
		public Double transform(Double input)
		{
			// Radians are divided by 2 pi before scaling by 360, so pi gives 180 degrees.
			return input / TWO_PI * 360;
		}		
	};
	
    /**
     * @return {@link Transformer} converting radians to degrees 
     */
    public static Transformer<Double, Double> rad2deg()
    {
        return rad2deg;
    }
	
	/**
	 * <p>
	 * Create a new {@link Transformer} by composing
	 * two others, e.g. if called with arguments (g f), 
	 * the resulting {@link Transformer} applies f then g.
	 * 
     * @param <S> Source type for {@link Transformer}
     * @param <M> Intermediate type for {@link Transformer}
     * @param <T> Result type for {@link Transformer}
	 * @param g Transformer to apply second
	 * @param f Transformer to apply first
	 * @return A new {@link Transformer}, the composite of the arguments.
	 */
	public static <S, M, T> Transformer<S, T> compose(
			final Transformer<M, T> g,
			final Transformer<S, M> f)
	{
		return new Transformer<S, T>()
		{
			@Override
			public T transform(S input)
			{
				// Order matters here: f runs first and its result feeds g.
				return g.transform(f.transform(input));
			}
		};
	}
	
	/**
	 * Create an {@link Iterable} giving a range or series of
	 * values
	 * 
	 * @param from The starting value
	 * @param step Transformer giving next value in series
	 * @param to Value to stop the series 
	 * @return The series of values
	 */
	public static Iterable<Double> range(
			final double from,
			final Transformer<Double, Double> step,
			final double to)
	{
		// Each call to iterator() starts a fresh series from the same start, so the Iterable can
		// be traversed more than once.
		return new Iterable<Double>()
		{
			@Override
			public Iterator<Double> iterator()
			{
				return new FiniteRangeIterator(from, step, to);
			}			
		};
	}
	
	/**
	 * Iterator over a finite range of Double values, using
	 * the given start, step function and end
	 */
	static class FiniteRangeIterator implements Iterator<Double>
	{
	    /** The next value to be returned */
	    private double val;
	    
	    /** The means of getting subsequent value */
	    private Transformer<Double, Double> step;
	    
	    /** The end of the series */
	    private double end;
	    
	    /**
	     * Construct a new {@link FiniteRangeIterator}
	     * 
         * @param val The starting value
         * @param step Transformer giving next value in series
         * @param end Value to stop the series 
	     */
	    public FiniteRangeIterator(
	    		double val,
	    		Transformer<Double, Double> step,
	    		double end)
		{
			super();
			this.val = val;
			this.step = step;
			this.end = end;
		}


		@Override
		public boolean hasNext()
		{
			// The end is inclusive. range(0, add(0.5), 2) yields 0, 0.5, 1, 1.5 and 2. With a
			// fractional step such as 0.1, rounding can put the last value just past the end and
			// drop it. A step that never takes the value above the end gives a series that never
			// stops.
			return val <= end;
		}

		@Override
		public Double next()
		{
			// The current value is returned and the step is applied ahead of time, so hasNext()
			// can test the following value.
			double retVal = val;
			val = step.transform(val);
			return retVal;
		}

		@Override
		public void remove()
		{
			// Don't do anything
		}
	}
	
	/**
	 * Transform each object in an {@link Iterable} by the given
	 * function, producing a new {@link Iterable}
	 * 
     * @param <T> Type of objects in {@link Iterable}
	 * @param iterable Iterable containing original objects
	 * @param function Function to apply to each object
	 * @return Transformed {@link Iterable}.
	 */
	public static <T> Iterable<T> apply(
			final Iterable<T> iterable,
			final Transformer<T, T> function)
	{
		// The mapping is lazy: function runs on each call to next(), so an element read twice is
		// transformed twice.
		return new Iterable<T>()
		{
			@Override
			public Iterator<T> iterator()
			{
				final Iterator<T> raw = iterable.iterator();
				return new Iterator<T>()
				{
					@Override
					public void remove()
					{
						raw.remove();						
					}
					
					@Override
					public T next()
					{
						T original = raw.next();
						return function.transform(original);
					}
					
					@Override
					public boolean hasNext()
					{
						return raw.hasNext();
					}
				};
			}			
		};
	}
	
	/**
	 * Construct a {@link Prop} evaluating to {@link Boolean#TRUE}
	 * if the given sources all evaluate to {@link Boolean#TRUE}
	 * 
	 * @param sources The sources
	 * @param name Name of the result
	 * 
     * @return a {@link Prop} evaluating to {@link Boolean#TRUE}
     * if all sources evaluate to {@link Boolean#TRUE}, or
     * {@link Boolean#FALSE} if any of them are {@link Boolean#FALSE}
	 */
	public static Prop<Boolean> and(String name, Prop<Boolean>... sources)
	{
		return SimpleCalculation.calculateBoolean(name, new SimpleCalculation<Boolean>(sources)
		{
			@Override
			public Boolean calculate()
			{
				// The loop stops at the first false source. With no sources the result is true. A
				// source holding null throws NullPointerException when it is unboxed.
				for (Prop<Boolean> val : sources)
				{
					if (!val.get())
					{
						return false;
					}
				}
				return true;
			}			
		});
	}
}
