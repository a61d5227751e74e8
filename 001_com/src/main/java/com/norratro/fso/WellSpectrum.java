/*
 * Holds one well's spectrum and filter as equal-length lists of doubles, checked in the
 * constructor. When no filter is given, the filter list is built from the spectrum values. rescale
 * returns a new instance whose spectrum peak equals a target, with the filter unchanged.
 */
package com.norratro.fso;

import com.norratro.maths.util.MathsUtils;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.change.Immutable;
import org.tornetro.properties.list.ListProp;

public class WellSpectrum extends BeanDefault implements Immutable {
	
	private final ListProp<Double> spectrum;
	private final ListProp<Double> filter;
	
	@Using({
		"filter",
		"spectrum"})
	public WellSpectrum(List<Double> filter, List<Double> spectrum) {
		// The expected length comes from the filter when one is given, otherwise from the
		// spectrum. An empty list or a length mismatch throws IllegalArgumentException.
		int siz;
		if (filter==null) siz = spectrum.size();
		else siz = filter.size();
		
		if (siz < 1) throw new IllegalArgumentException("WellSpectrum filter and spectrum must have at least one entry");
		if (siz != spectrum.size()) throw new IllegalArgumentException(
				"WellSpectrum filter and spectrum must be the same size - filter size is " + filter.size() + ", but spectrum size is " + spectrum.size());
		this.spectrum = createList(Double.class, "spectrum", CListDefault.create(spectrum));
		if (filter!=null) this.filter = createList(Double.class, "filter", CListDefault.create(filter));
		else this.filter = createList(Double.class, "filter", CListDefault.create(spectrum));
	}
	
	public final ListProp<Double> spectrum() {
		return spectrum;
	}
	
	public final ListProp<Double> filter() {
		return filter;
	}

	/**
	 * Scales each spectrum value by target over the peak. For example, [1, 5] with target 10 has
	 * peak 5 and becomes [2, 10]. The filter is copied unchanged.
	 */
	public WellSpectrum rescale(double target) {
		List<Double> a = new ArrayList<Double>(spectrum.get());
		double max = MathsUtils.minAndMax(a).y();
		
		for (int i = 0; i < a.size(); i++) {
			a.set(i, a.get(i) / max * target);
		}
		ArrayList<Double> f = new ArrayList<Double>(filter.get());
		return new WellSpectrum(f, a);
	}
	
}
