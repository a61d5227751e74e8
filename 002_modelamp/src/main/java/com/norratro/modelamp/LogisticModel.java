package com.norratro.modelamp;

/**
 * The logistic curve, with a linear drift term, and various options.
 *   
 */
final class LogisticModel
{
	/**
	 * Whether to use simplified derivative, see {@link ModelAmpFitting#fitModel(java.util.List, double, double, double[], boolean)}
	 */
	final boolean useSimpleDerivative;
	
	/**
	 * Whether to clamp the inflection point to at least {@link #minInflection}
	 */
	final boolean clampInflection;
	
	/**
	 * Minimum value for inflection point
	 */
	final double minInflection;
	
	/**
	 * Minimum value for rate
	 */
	final double minRate;
	
	/**
	 * Maximum value for rate
	 */
	final double maxRate;
	
	public LogisticModel(boolean useSimpleDerivative,
			boolean clampInflection,
			double minInflection, double minRate, double maxRate)
	{
		this.useSimpleDerivative = useSimpleDerivative;
		this.clampInflection = clampInflection;
		this.minInflection = minInflection;
		this.minRate = minRate;
		this.maxRate = maxRate;
	}
	
	/**
	 * calculate the mathematical quantity
	 * <big> y = 1/( 1 + e<sup>-b(t - t<sub>0</sub>)</sup>)</big>
	 */
	final double logistic(double x, double[] y)
	{
		return 1.0 / (1.0 + expTerm(x, y));
	}

	/**
	 * Upper limit on the rate, so growth per cycle can never exceed a factor of three.
	 */
	static final double logOfThree = Math.log(3.0);
	
	/**
	 * @return e<sup>-b(t - t<sub>0</sub>)</sup>
	 */
	static double expTerm(double x, double[] y)
	{
		double b = y[2];
		double t0 = y[1];
		double t = x;
		// Written as b(t0 - t), which equals -b(t - t0); a large positive value overflows to
		// infinity and the logistic then becomes 0.
		double bOfTD = b * (t0 - t);
		double expTerm = Math.exp(bOfTD);
		return expTerm;
	}
	/**
	 * f(t) = l / (1 + e<sup>-b(t - t<sub>0</sub>)</sup>) + d t + c
	 * @return f(t) for the given parameters
	 */
	double predict(double x, double y[])
	{
		// Ideal logistic multiplied by the amplitude (index 0), plus the drift term
		double result = y[0] * logistic(x, y) + y[3] * x + y[4];
		
		return result;
	}
	
	double partialDerivative(double x, double[] y, int p)
	{
		double result;
		if(p == 0)
		{
			result = logistic(x, y); // derivative with regard to amplitude
		}
		else if( p == 1)
		{
			// Derivative with respect to the inflection point t0
			double expTerm = expTerm(x, y); 
			double amplitude = y[0];
			double r = y[2];	
			
			if (useSimpleDerivative)
			{
				// Since 1/e + e + 2 equals (1 + e)^2 / e, this has the same value as the full form
				// below, except where the exponential overflows or underflows.
				result = - (amplitude * r)  / ((1 / (expTerm)) + expTerm + 2);
			}
			else
			{
				double logistic = logistic(x, y);
				result = -amplitude * logistic * logistic * r * expTerm;
			}

			if(Double.isNaN(result))
			{
				System.out.println("p.d. wrt inflection NaN");
			}
		}
		else if( p == 2) 
		{
			// Derivative with respect to the rate b
			double logistic = logistic(x, y);
			double expTerm = expTerm(x, y); 
			// Rearranged from A e / (1 + e)^2 times (t - t0).
			result = -y[0] * logistic * logistic * (y[1] - x) * expTerm;
		}
		else if(p == 3)
		{
			result = x;
		}	
		else if(p == 4)
		{
			result = 1.0;
		}
		else
		{
			throw new IllegalArgumentException("Invalid index" + p);
		}
		return result;
	}
	
	/**
	 * Constrain once a step is taken
	 * @param yPrime
	 */
	void constrain(double[] yPrime)
	{
		// Amplitude must be positive
		if(yPrime[0] < 1.0e-6)
		{
			yPrime[0] = 1.0e-6;
		}
		
		// Rate must be positive
		if (yPrime[2] < 1.0e-6) yPrime[2] = 1.0e-6;
		
		// Limit range of efficiency
		if(yPrime[2] > logOfThree)
		{
			yPrime[2] = logOfThree;
		}
		
		// The rate bounds are applied after the cap at log 3, so a maxRate above log 3 has no
		// effect and a minRate above log 3 wins.
		if (yPrime[2] < minRate)
		{
			yPrime[2] = minRate;
		}
		if (yPrime[2] > maxRate)
		{
			yPrime[2] = maxRate;
		}
		
		// Inflection point can't be less than a certain level
		if (clampInflection)
		{
			// The inflection is only clamped from below; there is no upper limit.
			if (yPrime[1] < minInflection) 
			{
				yPrime[1] = minInflection;
		    }
		}	
	}
}
