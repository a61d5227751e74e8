/*
 * Maps data linearly onto axis space, with actualMin at 0 and actualMax at 1, and yields evenly
 * spaced major and minor ticks. setLimits() sets that range and can widen it to the
 * setRequiredLimits() values, depending on the AxisLimitState, and add padding. Tick iterables
 * read the range on each iteration, so they follow later changes. The zoom, default and autoscale
 * properties are only stored and copied here.
 */
package org.tornetro.graph.generic.axis;

import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.max;
import static java.lang.Math.min;

import java.util.Iterator;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * Implementation of a Linear axis
 */
public class AxisLinear extends BeanDefault implements Axis
{	
	/** Minimum allowable width */
	private static final double MIN_WIDTH = 1e-7;
	
	/**
	 * Starts disabled, so required limits are ignored until useRequestedLimits() changes this.
	 */
	private AxisLimitState state = AxisLimitState.AlwaysDisabled;

	/** Actual displayed minimum/maximum */
	private double actualMin, actualMax;
	
	/** Minimum value inputed from the user's manual zooms */
	private Prop<Double> manualMin = editable("min", 0.0);
	
	/** Maximum value inputed from the user's manual zooms */
	private Prop<Double> manualMax = editable("max", 1.0);
	
	private Prop<Double> paddingMin = editable("padding-min", 0.0);
	
	private Prop<Double> paddingMax = editable("padding-max", 0.0);
	
	/** Default Minimum if no other information is available */
	private Prop<Double> setMin = editable("set-min", 0.0);
	private Prop<Double> setMax = editable("set-max", 0.0);
	
	/** True if we are using automatically determined bounds */
	private Prop<Boolean> auto = editable("auto", true);

	private final int dimension;

	private double requiredMin = 0.0;

	private double requiredMax = 1.0;
	
	/**
	 * Create a new AxisLinear from 0 to 1
	 * 
	 * @param dimension The dimension of this axis
	 */
	public AxisLinear(int dimension) {
		this(0.0, 1, dimension);
	}
	
	/**
	 * Create a new AxisLinear, with the given default minimum and maximum
	 * 
	 * @param min Minimum displayed value, also used as the zoomed minimum
	 * @param max Maximum displayed value, also used as the zoomed maximum
	 * @param dimension The dimension of this axis
	 */
	public AxisLinear(double min, double max, int dimension) {
		this.actualMin = min;
		this.actualMax = max;
		
		manualMin.set(min);
		manualMax.set(max);
		
		this.dimension = dimension;
	}
	
	@Override
	public int getDimension()
	{
		return dimension;
	}
	
	/** Width of data on axis */
	private double dataWidth()
	{
		return actualMax - actualMin;
	}

	@Override
	public double axisToData(double axisLoc) {
		// With range 10 to 20, axis 0.5 maps to 15 and data 12 maps back to 0.2; a reversed range
		// flips the direction.
		return actualMin + (dataWidth() * axisLoc);
	}

	@Override
	public double dataToAxis(double dataLoc) {
		return (dataLoc - actualMin)/dataWidth();
	}

	@Override
	public Iterable<Double> getMajorTicks() {
		return new Iterable<Double>() {

			@Override
			public Iterator<Double> iterator() {
				
				return new AxisTickIterator(AxisTickType.MAJOR);
			}
		};
	}

	@Override
	public Iterable<Double> getMinorTicks() {
		return new Iterable<Double>() {

			@Override
			public Iterator<Double> iterator() {
				return new AxisTickIterator(AxisTickType.MINOR);
			}
		};
	}

	@Override
	public void setLimits(double actualMin, double actualMax, boolean updateDisplayedLimits) {
		// The parameters shadow the fields. Required limits are merged for AlwaysEnabled, and for
		// EnabledForAutoZoom only when padding is requested.
		if(state == AxisLimitState.AlwaysEnabled || (updateDisplayedLimits && state == AxisLimitState.EnabledForAutoZoom)) {
			actualMin = min(actualMin, requiredMin);
			actualMax = max(actualMax, requiredMax);
		}
		
		// A range no wider than MIN_WIDTH becomes exactly MIN_WIDTH wide and gets no maximum
		// padding.
		if(abs(actualMax - actualMin) <= MIN_WIDTH) {
			this.actualMax = actualMin + MIN_WIDTH;
		} else {
			this.actualMax = actualMax;
			if(updateDisplayedLimits) {
				this.actualMax += abs(actualMax - actualMin) * paddingMax.get();
			}
		}
		this.actualMin = actualMin;
		if(updateDisplayedLimits) {
			// Both paddings scale by the unpadded parameter width: min 0, max 10 and padding 0.1
			// on each side give -1 to 11.
			this.actualMin -= abs(actualMax - actualMin) * paddingMin.get();
		}
	}
	
	@Override
	public void setRequiredLimits(double min, double max)
	{
		// Nearly equal limits are spread to MIN_WIDTH; reversed limits wider than that are kept as
		// given.
		if(abs(max - min) < MIN_WIDTH) {
			max = min + MIN_WIDTH;
		}
		requiredMin = min;
		requiredMax = max;
	}
	
	public void useRequestedLimits(AxisLimitState state)
	{
		this.state = state;
	}
	
	

	@Override
	public String toString()
	{
		return actualMin + " <-> " + actualMax;
	}

	@Override
	public Prop<Boolean> autoscale()
	{
		return auto;
	}

	@Override
	public Prop<Double> zoomedMax()
	{
		return manualMax;
	}

	@Override
	public Prop<Double> zoomedMin()
	{
		return manualMin;
	}
	
	private class AxisTickIterator implements Iterator<Double> {
		
		/**
		 * hasNext stops once numTicks passes 100, so one iterator yields at most 101 values.
		 */
		private static final int MAX_TICKS = 100;

		/** Calculate the current major or minor step based on displayed range width */
		private double calculateStep()
		{
			double factor = 0;
			// The step is 2.5, 5 or 10 tenths of a power of ten near the width. Width 7 gives
			// factor 0 and step 1. Width 0.3 (log -0.52) gives factor -1, ratio 3 and step 0.05.
			// Width 200 gives factor 2, ratio 2 and step 25. That makes about 4 to 10 major ticks,
			// and minor steps are a fifth of a major step.
			double l = Math.log10(Math.abs(width));
			if(l <= 0) {
				factor = (int)l - 1;
			} else {
				factor = (int)l;
			}
			double expFactor = Math.pow(10, factor);
			double finalFactor = Math.abs(width) / expFactor;
			double step;
			if(finalFactor < 2.5) {
				step = 2.5 * Math.pow(10, factor - 1);
			} else if(finalFactor < 5) {
				step = 5 * Math.pow(10, factor - 1);
			} else {
				step = 10 * Math.pow(10, factor - 1);
			}
			if(type == AxisTickType.MAJOR){
				return step;
			}
			return 0.2 * step;
		}

		private double current;
		private double step, start, end, width;
		private AxisTickType type;
		int numTicks = 0;
		
		AxisTickIterator(AxisTickType type) {
			width = dataWidth();
			start = actualMin;
			end = actualMax;
			this.type = type;
			step = calculateStep();

			if(start < end) {
				// Starts at the first multiple of step at or above the lower end, less 0.1% of the
				// width, so rounding does not drop a boundary tick. Start 2.0004, width 1 and step
				// 0.1 give ceil(19.994) = 20, a tick at 2.0.
				current = ceil((start - abs(width) * 0.001) / step) * step;
			} else {
				current = ceil((end - abs(width) * 0.001) / step) * step;
			}
		}

		@Override
		public boolean hasNext() {
			if(numTicks > MAX_TICKS) {
				return false;
			}
			if(start < end) {
				// The upper end gets the same 0.1% tolerance.
				return current < end + abs(width*0.001);
			} else {
				return current < start + abs(width*0.001);
			}
		}

		@Override
		public Double next() {
			double toreturn = current;
			current += step;
			numTicks++;
			return toreturn;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException("Cannot call remove() on an AxisTickIterator.");
		}
	}
	
	private enum AxisTickType {MINOR, MAJOR} 

	@Override
	public double actualMax()
	{
		return actualMax;
	}

	@Override
	public double actualMin()
	{
		return actualMin;
	}
	
	@Override
	public Prop<Double> defaultMax()
	{
		return setMax;
	}

	@Override
	public Prop<Double> defaultMin()
	{
		return setMin;
	}

	public Axis dup()
	{
		// The copy starts with manual limits 0 and 1, then every field and property is overwritten
		// from this axis.
		AxisLinear ret = new AxisLinear(this.dimension);
		ret.defaultMax().set(this.defaultMax().get());
		ret.defaultMin().set(this.defaultMin().get());
		ret.actualMax = this.actualMax;
		ret.actualMin = this.actualMin;
		ret.autoscale().set(this.autoscale().get());
		ret.zoomedMin().set(this.zoomedMin().get());
		ret.zoomedMax().set(this.zoomedMax().get());
		ret.state = this.state;
		ret.requiredMin = this.requiredMin;
		ret.requiredMax = this.requiredMax;
		ret.paddingMin.set(this.paddingMin().get());
		ret.paddingMax.set(this.paddingMax().get());
		return ret;
	}

	@Override
	public Prop<Double> paddingMin()
	{
		return paddingMin;
	}

	@Override
	public Prop<Double> paddingMax()
	{
		return paddingMax;
	}

	@Override
	public void setPadding(double min, double max)
	{
		paddingMin.set(min);
		paddingMax.set(max);
	}

	@Override
	public void setPadding(double pad)
	{
		setPadding(pad, pad);
	}

}
