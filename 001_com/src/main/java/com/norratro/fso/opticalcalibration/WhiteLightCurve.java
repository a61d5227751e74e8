/*
 * Holds a single editable point-list property named "curve", which starts empty or is seeded from
 * a given list.
 */
package com.norratro.fso.opticalcalibration;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;

/**
 * Stores a curve
 */
public class WhiteLightCurve extends BeanDefault {

	/** The curve */
	private final Prop<CList<Vec>> curve;
	
	/** Creates an empty curve */
	public WhiteLightCurve() {
		curve = this.editableList(Vec.class, "curve");
	}
	
	public WhiteLightCurve(List<Vec> scatterDataCurve) {
		// The given points are wrapped in a CList by CListDefault.create before being registered
		// as "curve".
		curve = this.editableList(Vec.class, "curve", CListDefault.create(scatterDataCurve));
	}
	
	/**
	 * @return the curve
	 */
	public Prop<CList<Vec>> curve() {
		return curve;
	}
	
}
