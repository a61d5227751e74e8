package com.norratro.pcr.analysis.endpoint.impl;

import com.norratro.pcr.analysis.endpoint.EndpointCall;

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
 * Default {@link EndpointCall}
 */
public class EndpointCallDefault extends BeanDefault implements
	EndpointCall
{

	/**
	 * Boolean for channel 1 call
	 */
	private final Prop<Boolean> call1;

	/**
	 * Boolean for channel 2 call
	 */
	private final Prop<Boolean> call2;

	/**
	 * Endpoint fluorescence for channel 1
	 */
	private final Prop<Double> response1;

	/**
	 * Endpoint fluorescence for channel 2
	 */
	private final Prop<Double> response2;

	/**
	 * The curve of endpoint fluorescence used to call the given call
	 */
	private final Prop<CList<Vec>> curve;

	/**
	 * Display labels for the four call outcomes, looked up as localised names keyed by this class.
	 */
	public static final String HOMOZYGOUS1 = PropUtils.localisedName(
		EndpointCallDefault.class, "HOMOZYGOUS1");
	public static final String HOMOZYGOUS2 = PropUtils.localisedName(
		EndpointCallDefault.class, "HOMOZYGOUS2");
	public static final String HETEROZYGOUS = PropUtils.localisedName(
		EndpointCallDefault.class, "HETEROZYGOUS");
	public static final String NA = PropUtils.localisedName(
		EndpointCallDefault.class, "NA");

	/**
	 * Construct a {@link EndpointCall} with the given call booleans and response
	 * values. The curve is automatically generated from the response values.
	 * 
	 * @param call1
	 * @param call2
	 * @param response1
	 * @param response2
	 */
	@Using(
	{ "call1", "call2", "response1", "response2" })
	public EndpointCallDefault(boolean call1, boolean call2, double response1,
		double response2)
	{
		// The responses are kept as boxed properties. The curve below is built once from the same
		// raw values and is not rebuilt if these properties are later set.
		this.call1 = create("call1", Boolean.valueOf(call1));
		this.call2 = create("call2", Boolean.valueOf(call2));
		this.response1 = create("response1", Double.valueOf(response1));
		this.response2 = create("response2", Double.valueOf(response2));

		// A single-point curve at (response1, response2). For example, responses 0.8 and 0.2 give
		// one point at x=0.8, y=0.2.
		List<Vec> curveArray = new LinkedList<Vec>();
		curveArray.add(Vecs.xy(response1, response2));
		this.curve =
			createList(Vec.class, "curve", CListDefault.create(curveArray));

	}

	@Override
	public Prop<Boolean> call1()
	{
		return call1;
	}

	@Override
	public Prop<Boolean> call2()
	{
		return call2;
	}

	@Override
	public Prop<Double> response1()
	{
		return response1;
	}

	@Override
	public Prop<Double> response2()
	{
		return response2;
	}

	@Override
	public String toString()
	{

		// Maps the two booleans to a label. Both true gives HETEROZYGOUS, only call1 gives
		// HOMOZYGOUS1, only call2 gives HOMOZYGOUS2, and neither gives NA.
		if (call1().get().booleanValue())
		{
			if (call2().get().booleanValue())
			{
				return HETEROZYGOUS;
			}
			else
			{
				return HOMOZYGOUS1;
			}
		}
		else
		{
			if (call2().get().booleanValue())
			{
				return HOMOZYGOUS2;
			}
			else
			{
				return NA;
			}
		}

	}

	@Override
	public Prop<CList<Vec>> curve()
	{
		return curve;
	}

}
