/*
 * Pairs one sample with one target as a value, for use as a key; two pairs are equal when both
 * their samples and their targets are equal.
 */
package com.norratro.pcr.wells;

import org.tornetro.properties.change.Immutable;

/**
 * Immutable (sample,target) pair
 */
public class SampleTarget implements Immutable
{
	private final Sample s;
	private final PCRTarget t;
	private final int hashCode;

	public SampleTarget(Sample s, PCRTarget t)
	{
		this.s = s;
		this.t = t;
		// The hash is computed once here, so a null sample or target fails at construction.
		hashCode = s.hashCode()*31 + t.hashCode();
	}

	public Sample sample()
	{
		return s;
	}

	public PCRTarget target()
	{
		return t;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o instanceof SampleTarget) {
			SampleTarget other = (SampleTarget) o;
			return sample().equals(other.sample()) && target().equals(other.target());
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return hashCode;
	}

	@Override
	public String toString()
	{
		return "["+s.name().get()+"|"+t.name().get()+"]";
	}
}
