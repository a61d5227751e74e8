/*
 * Holds one genotype call as bean properties: two boolean calls, the two response values they came
 * from, and a one-point curve at (response1, response2) for plotting. toString turns the pair of
 * calls into one of four localised labels.
 */
package com.norratro.pcr.analysis.endpointauto.impl;

import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.util.PropUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Reasonable default implementation of EndpointCall
 *
 */
public class EndpointCallDefaultAuto extends BeanDefault implements EndpointCallAuto
{
	/** The USER message for homozygous 1 */
	public static final String HOMOZYGOUS1 = PropUtils.localisedName(
			EndpointCallDefaultAuto.class, "HOMOZYGOUS1");
	
	/** The USER message for homozygous 2 */
	public static final String HOMOZYGOUS2 = PropUtils.localisedName(
			EndpointCallDefaultAuto.class, "HOMOZYGOUS2");
	
	/** The USER message for heterozygous */
	public static final String HETEROZYGOUS = PropUtils.localisedName(
			EndpointCallDefaultAuto.class, "HETEROZYGOUS");
	
	/** The USER message for NA */
	public static final String NA = PropUtils.localisedName(
			EndpointCallDefaultAuto.class, "NA");
	
	private final Prop<Boolean> call1;
	private final Prop<Boolean> call2;
	private final Prop<Double> response1;
	private final Prop<Double> response2;
	private final Prop<CList<Vec>> curve;

	@Using({"call1", "call2", "response1", "response2"})
	public EndpointCallDefaultAuto(boolean c1, boolean c2, double r1, double r2) {
		call1 = create("call1", c1);
		call2 = create("call2", c2);
		response1 = create("response1", r1);
		response2 = create("response2", r2);
		// The curve is built from the constructor arguments, so it keeps the original point even
		// if response1 or response2 is changed later.
		List<Vec> list = new LinkedList<Vec>();
		list.add(Vecs.xy(r1, r2));
		curve = createList(Vec.class, "curve", CListDefault.create(list));
	}

	@Override
	public Prop<Boolean> call1() {
		return call1;
	}

	@Override
	public Prop<Boolean> call2() {
		return call2;
	}

	@Override
	public Prop<Double> response1() {
		return response1;
	}

	@Override
	public Prop<Double> response2() {
		return response2;
	}

	@Override
	public String toString() {
		// Both calls true gives HETEROZYGOUS, only call1 gives HOMOZYGOUS1, only call2 gives
		// HOMOZYGOUS2, and neither gives NA.
		if (call1.get())
		{
			if (call2.get()) return HETEROZYGOUS;
			else return HOMOZYGOUS1;
		}
		else
		{
			if (call2.get()) return HOMOZYGOUS2;
			else return NA;
		}

	}
	
	@Override
	public Prop<CList<Vec>> curve() {
		return curve;
	}
}
