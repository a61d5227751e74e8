/*
 * Counts how many times each lambda value is recorded and prints the tallies in ascending lambda
 * order.
 */
package com.norratro.maths.splines;

import java.util.Map;
import java.util.TreeMap;

public class SplineDataMap
{
    private final Map<Double, Integer> lambdaUsed;

    public SplineDataMap()
    {
        lambdaUsed = new TreeMap<Double, Integer>();
    }

    /**
     * TreeMap keys compare with Double.compareTo, so 0.0 and -0.0 count separately while every NaN
     * shares one tally.
     */
    public void incUse(double lambda)
    {
        if(!lambdaUsed.containsKey(lambda))
            lambdaUsed.put(lambda, 1);
        else
            lambdaUsed.put(lambda, lambdaUsed.get(lambda)+1);
    }

    public void print()
    {
        for(Map.Entry<Double, Integer> entry : lambdaUsed.entrySet())
        {
            System.out.println(entry.getKey() + "\t" + entry.getValue());
        }
    }
}
