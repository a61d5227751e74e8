package org.tornetro.graph.axis;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.generic.axis.AxisGridlineStyler;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;

/**
 * Style of one axis of a graph: its title, whether it shows, the styles of
 * its major and minor ticks and of its gridlines.
 */
public class AxisStyler extends BeanDefault {

	private final Prop<String> axisTitle;
	private final Prop<Boolean> visible;
	private final Prop<AxisTickStyler> majorTickStyle;
	private final Prop<AxisTickStyler> minorTickStyle;
	/** Gridlines drawn under the data at the major ticks */
	final AxisGridlineStyler gridlines = new AxisGridlineStyler();

	public AxisStyler() {
		// The default title is an editable empty string, which paints no title.
		this(PropImmutable.editable(String.class, "axisTitle", ""));
	}

	/**
	 * @param axisTitle prop giving the title of the axis
	 */
	protected AxisStyler(Prop<String> axisTitle) {
		// The given prop is registered as the bean's axisTitle, so a subclass can supply a
		// calculated one.
		this.axisTitle = addProp(axisTitle);
		// When false, the line, ticks, labels, title and gridlines are all skipped.
		visible = editable("visible", true);
		// By default, major ticks are labelled and 6 pixels long, and minor ticks are unlabelled
		// and 3 pixels long.
		majorTickStyle = addProp(PropImmutable.editable(AxisTickStyler.class, "majorTickStyle", new AxisTickStyler(true)));
		minorTickStyle = addProp(PropImmutable.editable(AxisTickStyler.class, "minorTickStyle", new AxisTickStyler(false)));
	}

	public Prop<String> axisTitle() {
		return axisTitle;
	}

	public Prop<Boolean> visible() {
		return visible;
	}

	public Prop<AxisTickStyler> majorTickStyle() {
		return majorTickStyle;
	}

	public Prop<AxisTickStyler> minorTickStyle() {
		return minorTickStyle;
	}

}
