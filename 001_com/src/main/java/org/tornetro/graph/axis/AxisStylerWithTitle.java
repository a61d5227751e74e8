package org.tornetro.graph.axis;

import org.tornetro.properties.Prop;

/**
 * {@link AxisStyler} whose title follows a given prop (for example a
 * calculated one).
 */
public class AxisStylerWithTitle extends AxisStyler {

	/**
	 * @param axisTitle prop giving the title of the axis
	 */
	public AxisStylerWithTitle(Prop<String> axisTitle) {
		// The given prop is used instead of the editable empty default title.
		super(axisTitle);
	}

}
