/*
 * Holds one row of computed results for a single sample and target, for display: the Cq, dCq and
 * ddCq vectors, plus ratio and rq values, each with a min and a max. Every value is wrapped in a
 * property once in the constructor and returned through plain getters.
 */
package com.norratro.pcr.wells;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;

/**
 * stores data for a given sample and target; used for display of results
 */
public class SampleTargetResult extends BeanDefault implements Immutable {
	private final Prop<Sample> sample;
	private final Prop<PCRTarget> target;
	private final Prop<Vec> cq;
	private final Prop<Vec> dcq;
	private final Prop<Double> ratio, ratioMin, ratioMax, rq, rqMin, rqMax;
	private final Prop<Vec> ddcq;

	/**
	 * These names match, in order, the constructor parameters and the property names passed to
	 * create below; keep all three in step when adding or reordering a value.
	 */
	@Using({ "sample", "target", "cq", "dcq", "ddcq", "ratio", "ratioMin", "ratioMax", "rq", "rqMin", "rqMax" })
	public SampleTargetResult(Sample s, PCRTarget t, Vec cq, Vec dcq, Vec ddcq, Double ratio, Double ratioMin, Double ratioMax, Double rq, Double rqMin, Double rqMax) {
		super();
		// TODO make immutable! as varies passed in, this object varies too
		this.sample = create(Sample.class, "sample", s);
		this.target = create(PCRTarget.class, "target", t);
		this.cq = create(Vec.class, "cq", cq);
		this.dcq = create(Vec.class, "dcq", dcq);
		// The Double properties use the create overload without a class argument, while the
		// object-valued ones pass their class explicitly.
		this.ratio = create( "ratio", ratio);
		this.ratioMin = create( "ratioMin", ratioMin);
		this.ratioMax = create( "ratioMax", ratioMax);
		this.ddcq = create(Vec.class, "ddcq", ddcq);
		this.rq = create( "rq", rq);
		this.rqMin = create( "rqMin", rqMin);
		this.rqMax = create( "rqMax", rqMax);
	}


	public Prop<Sample> sample() {
		return sample;
	}

	public Prop<PCRTarget> target() {
		return target;
	}

	public Prop<Vec> cq() {
		return cq;
	}
	
	public Prop<Vec> dcq()
	{
		return dcq;
	}

	public Prop<Vec> ddcq()
	{
		return ddcq;
	}

	public Prop<Double> rq() {
		return rq;
	}
	public Prop<Double> rqMin() {
		return rqMin;
	}public Prop<Double> rqMax() {
		return rqMax;
	}

	public Prop<Double> ratio() {
		return ratio;
	}
	public Prop<Double> ratioMin() {
		return ratioMin;
	}public Prop<Double> ratioMax() {
		return ratioMax;
	}
	
}
