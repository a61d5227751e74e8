/*
 * A list of doubles that reports its average, maximum and minimum, and sorts longer lists before
 * shorter ones. Lists of equal length sort by ascending average.
 */
package com.norratro.pcr.view.analysis.melt.auto;

import java.util.ArrayList;

/**
 * {@link java.util.List} of {@link Double}s, comparable to itself
 * 
 */
public class ComparableNumberListAuto extends ArrayList<Double> implements
		Comparable<ComparableNumberListAuto> {
	
	@Override
	public String toString() {		
		// A single-element list prints as the bare number, for example "2.5" rather than "[2.5]".
		if (this.size() ==1) {
			return this.get(0).toString();
		}
		else {
			return super.toString();
		}
	}
	
	public double avg() {
		double sum = 0.0;
		for (double x : this) {
			sum += x;
		}
		// An empty list gives 0.0/0, which is NaN.
		return sum / this.size();
	}
	
	public double max() {
		// An empty list returns negative infinity.
		double sum = Double.NEGATIVE_INFINITY;
		for (double x : this) {
			if (x > sum) {
				sum = x;
			}
		}
		return sum;
	}
	
	public double min() {
		double sum = Double.POSITIVE_INFINITY;
		for (double x : this) {
			if (x < sum) {
				sum = x;
			}
		}
		return sum;
	}
	
	@Override
	public int compareTo(ComparableNumberListAuto other) {
		//larger lists come first, then lower average
		if (other.size() < this.size()) {
			return -1;
		}
		else if (other.size() > this.size()) {
			return 1;
		}
		else {
			// If either average is NaN, both tests fail and the lists compare as equal.
			if (this.avg() < other.avg()) {
				return -1;
			}
			else if (this.avg() > other.avg()) {
				return 1;
			}
			else {
				return 0;
			}
		}
	}
}
