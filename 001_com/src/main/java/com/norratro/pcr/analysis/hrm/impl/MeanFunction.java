/*
 * Averages several DoubleFunctions at one point. The list is copied when the object is built, and
 * each call sums every function's value at x and divides by how many there are.
 */
package com.norratro.pcr.analysis.hrm.impl;

import com.norratro.maths.function.ConstantFunction;
import com.norratro.maths.function.DoubleFunction;

import java.util.ArrayList;
import java.util.List;

public class MeanFunction implements DoubleFunction
{
	private final List<DoubleFunction> functions;
	private final double count;
	
	public MeanFunction(List<? extends DoubleFunction> functions)
	{
		this.functions = new ArrayList<DoubleFunction>(functions);
		// An empty input gets one ConstantFunction(0), so count is at least 1 and the division is
		// never by zero.
		if(this.functions.isEmpty()) this.functions.add(new ConstantFunction(0));
		count = this.functions.size();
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
		for(DoubleFunction function: this.functions) sum += function.applyPrimitive(x);
		return sum / count;
	}

}
