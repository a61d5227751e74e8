package org.tornetro.graph.generic.threshold.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.generic.threshold.PiecewiseLinearThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;

/**
 * Default {@link PiecewiseLinearThreshold}, whose points come from props
 * (raw values), one per coordinate of each point. The code of a coordinate of
 * point i tells how its raw value gives it: 0 the raw value is the
 * coordinate, -1 it is the step from point i - 1, +1 it is the step from
 * point i + 1.
 */
public class PiecewiseLinearThresholdDefault extends BeanDefault implements PiecewiseLinearThreshold {

	private final Prop<String> name;
	private final List<Prop<Double>> xRaw;
	private final List<Prop<Double>> yRaw;
	private final int[] freedoms;
	private final int[] xCodes;
	private final int[] yCodes;
	private final int beginDirection;
	private final int endDirection;

	/**
	 * A threshold with its own raw values, all coordinates (0)
	 * 
	 * @param freedoms movement freedom of each segment: gives the number of
	 *            points (one more)
	 */
	public PiecewiseLinearThresholdDefault(int[] freedoms, int beginDirection, int endDirection) {
		// n segments give n + 1 points. Every raw value starts at 0 and every code is 0, so the
		// raw values are the coordinates.
		this(props("x", freedoms.length + 1), props("y", freedoms.length + 1), freedoms,
				new int[freedoms.length + 1], new int[freedoms.length + 1], beginDirection, endDirection, "");
	}

	/**
	 * @param xRaw raw x values, one per point
	 * @param yRaw raw y values, one per point
	 * @param freedoms movement freedom of each segment
	 * @param xCodes code of the x of each point
	 * @param yCodes code of the y of each point
	 */
	public PiecewiseLinearThresholdDefault(List<Prop<Double>> xRaw, List<Prop<Double>> yRaw, int[] freedoms,
			int[] xCodes, int[] yCodes, int beginDirection, int endDirection, String name) {
		// Raw props are kept in the order given: entry i is point i.
		this.name = editable("name", name);
		this.xRaw = new ArrayList<Prop<Double>>();
		this.yRaw = new ArrayList<Prop<Double>>();
		for (Prop<Double> p : xRaw) {
			this.xRaw.add(addProp(p));
		}
		for (Prop<Double> p : yRaw) {
			this.yRaw.add(addProp(p));
		}
		// Cloned, so later changes to the caller's arrays do not alter this threshold.
		this.freedoms = freedoms.clone();
		this.xCodes = xCodes.clone();
		this.yCodes = yCodes.clone();
		this.beginDirection = beginDirection;
		this.endDirection = endDirection;
	}

	private static List<Prop<Double>> props(String prefix, int n) {
		List<Prop<Double>> props = new ArrayList<Prop<Double>>();
		for (int i = 0; i < n; i++) {
			props.add(PropImmutable.editable(Double.class, prefix + i, 0.0));
		}
		return props;
	}

	/**
	 * Follows steps until it reaches a code 0. With codes {0, -1, -1} and raw {5, 2, 3}, point 2
	 * is 5 + 2 + 3 = 10. Every chain must end at a code 0 inside the array.
	 */
	private static double coordinate(List<Prop<Double>> raw, int[] codes, int i) {
		double r = raw.get(i).get();
		switch (codes[i]) {
		case -1:
			return coordinate(raw, codes, i - 1) + r;
		case 1:
			return coordinate(raw, codes, i + 1) + r;
		default:
			return r;
		}
	}

	/**
	 * Moves point i to value, setting the raw values so that the other points
	 * stay where they are
	 */
	private static void set(List<Prop<Double>> raw, int[] codes, int i, double value) {
		// All coordinates are computed before any raw value is written, since writing one would
		// shift the points that are steps from it.
		double[] c = new double[codes.length];
		for (int j = 0; j < c.length; j++) {
			c[j] = coordinate(raw, codes, j);
		}
		c[i] = value;
		// Raw values are rebuilt from the new coordinates. With codes {0, -1} and points {5, 7},
		// moving point 0 to 6 gives raw {6, 1}, so point 1 stays at 7.
		for (int j = 0; j < c.length; j++) {
			double r = codes[j] == -1 ? c[j] - c[j - 1] : codes[j] == 1 ? c[j] - c[j + 1] : c[j];
			// Only raw values that differ are set; the props of points whose raw value is
			// unchanged are left alone.
			if (raw.get(j).get() != r) {
				raw.get(j).set(r);
			}
		}
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public int size() {
		// The number of points comes from the codes, not from the number of props.
		return xCodes.length;
	}

	@Override
	public double xPoint(int i) {
		return coordinate(xRaw, xCodes, i);
	}

	@Override
	public double yPoint(int i) {
		return coordinate(yRaw, yCodes, i);
	}

	@Override
	public void setX(int i, double x) {
		set(xRaw, xCodes, i, x);
	}

	@Override
	public void setY(int i, double y) {
		set(yRaw, yCodes, i, y);
	}

	@Override
	public Iterator<Double> xIterator() {
		// Coordinates are computed now, so the iterator is a snapshot, and its remove does not
		// change the threshold.
		List<Double> xs = new ArrayList<Double>();
		for (int i = 0; i < size(); i++) {
			xs.add(xPoint(i));
		}
		return xs.iterator();
	}

	@Override
	public Iterator<Double> yIterator() {
		List<Double> ys = new ArrayList<Double>();
		for (int i = 0; i < size(); i++) {
			ys.add(yPoint(i));
		}
		return ys.iterator();
	}

	@Override
	public int movementFreedom(int i) {
		return freedoms[i];
	}

	@Override
	public int beginDirection() {
		return beginDirection;
	}

	@Override
	public int endDirection() {
		return endDirection;
	}

	@Override
	public Prop<Double> xRaw(int i) {
		return xRaw.get(i);
	}

	@Override
	public Prop<Double> yRaw(int i) {
		return yRaw.get(i);
	}

}
