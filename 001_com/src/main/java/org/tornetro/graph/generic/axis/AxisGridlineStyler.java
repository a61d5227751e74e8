package org.tornetro.graph.generic.axis;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;

public class AxisGridlineStyler extends BeanDefault
{
	private Prop<Color> color;
	
	private Prop<Stroke> stroke;
	
	/** The value property that determines if gridlines are visible */
	private Prop<Boolean> visible;
	
	public AxisGridlineStyler(boolean visible)
	{
		super();
		color = editable("color", Color.lightGray);
		// The final 1.0 is the dash phase, shifting where the 2-on, 2-off pattern starts.
		stroke = addProp(PropImmutable.editable(Stroke.class, "stroke", new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {2f, 2f}, 1.0f)));
		this.visible = editable("visible", true);
		// The property is created as true and then set to the argument, so the argument decides
		// the initial visibility.
		this.visible.set(visible);
	}
	
	public AxisGridlineStyler()
	{
		super();
		color = editable("color", Color.lightGray);
		stroke = addProp(PropImmutable.editable(Stroke.class, "stroke", new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {2f, 2f}, 1.0f)));
		visible = editable("visible", true);
	}

	public Prop<Color> color()
	{
		return color;
	}
	
	/** Stroke used for gridlines */
	public Prop<Stroke> stroke()
	{
		return stroke;
	}
	
	/** If true, painted gridlines for axis */
	public Prop<Boolean> visible()
	{
		return visible;
	}

}
