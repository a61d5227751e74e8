/*
 * Computes a weighted mean of several DoubleFunctions at one point. Functions and weights are
 * copied and paired by position, and each call returns the sum of value times weight divided by
 * the sum of the weights.
 */
package com.norratro.pcr.analysis.hrm.impl;

import com.norratro.maths.function.ConstantFunction;
import com.norratro.maths.function.DoubleFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WeightedMeanFunction implements DoubleFunction
{
	private final List<DoubleFunction> functions;
	private final List<Double> weights;
	
	public WeightedMeanFunction(List<? extends DoubleFunction> functions, List<Double> weights)
	{
		this.functions = new ArrayList<DoubleFunction>(functions);
		this.weights = new ArrayList<Double>(weights);
		// The sizes must match because applyPrimitive takes one weight for each function from two
		// iterators in step.
		if(this.functions.size() != this.weights.size())
			throw new IllegalArgumentException("functions and weights should have the same size.");
		// Empty lists become one ConstantFunction(0) with weight 1, so the weight sum is 1 and not
		// 0.
		if(this.functions.isEmpty())
		{
			this.functions.add(new ConstantFunction(0));
			this.weights.add(1.0D);
		}
	}

	@Override
	public Double transform(Double x)
	{
		return this.applyPrimitive(x);
	}

	@Override
	public double applyPrimitive(double x)
	{
		double sum = 0;
		Iterator<DoubleFunction> function_iterator = this.functions.iterator();
		Iterator<Double> weight_iterator = this.weights.iterator();
		double weightsum = 0.0D;
		while(function_iterator.hasNext())
		{
			double weight = weight_iterator.next();
			sum += function_iterator.next().applyPrimitive(x) * weight;
			weightsum += weight;
		}
		// Example: values 2 and 4 with weights 1 and 3 give (2*1 + 4*3) / (1+3) = 14/4 = 3.5.
		return sum / weightsum;
	}

}
