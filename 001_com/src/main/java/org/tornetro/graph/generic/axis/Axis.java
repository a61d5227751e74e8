package org.tornetro.graph.generic.axis;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;

/** Interface for axis objects determining how data is 
 * converted into axis space locations for a given dimension.
 */
public interface Axis extends Changeable
{
	/** Convert an axis location back to a data value */
	double axisToData(double axisLoc);
	
	/** Set the minimum and maximum limits for data to display */
	void setRequiredLimits(double min, double max);
	
	/** Set the limits for automatic scaling.  Typically, the requested
	 * limits would be from all the elements to be displayed.
	 * @param min The minimum of the requested limits
	 * @param max The maximum of the requested limits
	 * @param updateDisplayedLimits true if padding should be applied
	 */
	void setLimits(double min, double max, boolean updateDisplayedLimits);
	
	/** Convert an data location to a axis space location */
	double dataToAxis(double dataLoc);
	
	/** Get major ticks for the data range of current interest */
	Iterable<Double> getMajorTicks();
	
	/** Get minor ticks for the data range of current interest */
	Iterable<Double> getMinorTicks();
	
	/** Get the minimum data value set by manual zoom */
	Prop<Double> zoomedMin();
	
	/** Get the maximum data value set by manual zoom */
	Prop<Double> zoomedMax();
	
	/** Get the state of auto-scaling */
	Prop<Boolean> autoscale();
	
	/** Get the default minimum axis value. */
	Prop<Double> defaultMin();
	
	/** Get the default maximum axis value. */
	Prop<Double> defaultMax();
	
	/** Get the padding on the minimum end of the axis for automatic scaling */
	Prop<Double> paddingMin();
	
	/** Get the padding on the maximum end of the axis for automatic scaling */
	Prop<Double> paddingMax();
	
	/** Set the minimum and maximum padding for automatic scaling */
	void setPadding(double min, double max);
	
	/** Set both minimum and maximum padding to the same value
	 * for automatic scaling */
	void setPadding(double pad);
	
	/** Get the actual maximum of the axis (it may not have been set at all yet) */
	double actualMax();
	
	/** Get the minimum of the axis (it may not have been set at all yet) */
	double actualMin();
	
	/** The dimension this axis is currently set up for. */
	int getDimension();
	
	/** Set the state to use user-requested limits */
	void useRequestedLimits(AxisLimitState state);
	
	/** Duplicate specifying the same actual limits and autoscaling requests */
	Axis dup();
}
