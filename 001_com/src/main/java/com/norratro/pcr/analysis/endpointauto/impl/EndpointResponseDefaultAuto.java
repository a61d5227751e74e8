/*
 * Holds two response values as bean properties and gives polar views of the point (response1,
 * response2). radius and angle use the raw values, while normalizedRadius and normalizedAngle
 * first divide them by maxX and maxY. Each of these methods returns a new CalculatedProp on every
 * call, and its sources list every prop it reads so the value can follow their changes. A null
 * response, or a null response prop, counts as 0.
 */
package com.norratro.pcr.analysis.endpointauto.impl;

import com.norratro.pcr.analysis.endpointauto.EndpointResponseAuto;

import java.util.HashSet;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.io.Using;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.change.Changeable;

/**
 * A reasonable default implementation of EndpointResponse
 *
 */
public class EndpointResponseDefaultAuto extends BeanDefault implements EndpointResponseAuto {
	private final Prop<Double> response1;
	private final Prop<Double> response2;
	
	@Using({"response1", "response2"})
	public EndpointResponseDefaultAuto(Double r1, Double r2) 
	{
		response1 = create("response1", r1);
		response2 = create("response2", r2);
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
	public Prop<Double> radius() 
	{
		// Euclidean distance from the origin. For example, responses 3 and 4 give 5.
		return new CalculatedProp<Double>(PropName.create(Double.class, "radius"), new Calculation<Double>(){

			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> csl = new HashSet<Changeable>();
				csl.add(response1());
				csl.add(response2());
				return csl;
			}

			@Override
			public Double calculate() {
				// If response2 is null and response1 is 3, the radius is 3.
				double r1 = (response1() == null || response1().get() == null ? 0 : response1().get());
				double r2 = (response2() == null || response2().get() == null ? 0 : response2().get());
				return Math.sqrt(r1 * r1 + r2 * r2);
			}});
	}

	@Override
	public Prop<Double> normalizedRadius(final Prop<Double> maxX, final Prop<Double> maxY) 
	{
		// maxX and maxY are sources too, so a change of scale also updates the value. For example,
		// responses 2 and 6 with maxX 4 and maxY 6 become 0.5 and 1, giving about 1.118.
		return new CalculatedProp<Double>(PropName.create(Double.class, "normalizedRadius"), new Calculation<Double>(){

			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> csl = new HashSet<Changeable>();
				csl.add(response1());
				csl.add(response2());
				csl.add(maxX);
				csl.add(maxY);
				return csl;
			}

			@Override
			public Double calculate() {
				// Only the response is checked for null. The divisors are used as given.
				double r1 = (response1() == null || response1().get() == null ? 0 : response1().get() / maxX.get());
				double r2 = (response2() == null || response2().get() == null ? 0 : response2().get() / maxY.get());
				return Math.sqrt(r1 * r1 + r2 * r2);
			}});
	}

	@Override
	public Prop<Double> angle() 
	{
		// atan2(r2, r1) returns radians in the range (-pi, pi]. For example, responses 1 and 1
		// give pi/4, about 0.785, and two zero responses give 0.
		return new CalculatedProp<Double>(PropName.create(Double.class, "angle"), new Calculation<Double>(){

			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> csl = new HashSet<Changeable>();
				csl.add(response1());
				csl.add(response2());
				return csl;
			}

			@Override
			public Double calculate() {
				double r1 = (response1() == null || response1().get() == null ? 0 : response1().get());
				double r2 = (response2() == null || response2().get() == null ? 0 : response2().get());
				return Math.atan2(r2, r1);
			}});
	}

	@Override
	public Prop<Double> normalizedAngle(final Prop<Double> maxX, final Prop<Double> maxY) 
	{
		// Scales before taking the angle. For example, responses 2 and 6 with maxX 4 and maxY 12
		// become 0.5 and 0.5, giving pi/4.
		return new CalculatedProp<Double>(PropName.create(Double.class, "normalizedAngle"), new Calculation<Double>(){

			@Override
			public Set<? extends Changeable> getSources() {
				HashSet<Changeable> csl = new HashSet<Changeable>();
				csl.add(response1());
				csl.add(response2());
				csl.add(maxX);
				csl.add(maxY);
				return csl;
			}

			@Override
			public Double calculate() {
				double r1 = (response1() == null || response1().get() == null ? 0 : response1().get() / maxX.get());
				double r2 = (response2() == null || response2().get() == null ? 0 : response2().get() / maxY.get());
				return Math.atan2(r2, r1);
			}});
	}
	
}
