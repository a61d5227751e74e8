package org.tornetro.graph.axis;

import java.awt.Font;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.transformer.NumberToString;

/**
 * Style of the major or minor ticks of an axis: whether the ticks and their
 * labels show, the tick length, and the label font and format.
 */
public class AxisTickStyler extends BeanDefault {

	private final Prop<Boolean> ticksVisible;
	private final Prop<Boolean> labelVisible;
	private final Prop<Integer> tickSize;
	private final Prop<Font> labelFont;
	private final Prop<NumberToString> labelFormat;

	/**
	 * @param major true for major ticks (labelled, 6 pixels long), false for
	 *            minor ticks (unlabelled, 3 pixels long)
	 */
	public AxisTickStyler(boolean major) {
		ticksVisible = editable("ticksVisible", true);
		// Only major ticks are labelled by default.
		labelVisible = editable("labelVisible", major);
		// The length is in pixels and is drawn outward from the axis line.
		tickSize = editable("tickSize", major ? 6 : 3);
		// The default is a 10-point plain sans-serif font.
		labelFont = addProp(PropImmutable.editable(Font.class, "labelFont", new Font(Font.SANS_SERIF, Font.PLAIN, 10)));
		// The cast makes the default's static type match the NumberToString class given.
		labelFormat = addProp(PropImmutable.editable(NumberToString.class, "labelFormat", (NumberToString) LabelNumberToString.instance()));
	}

	public Prop<Boolean> ticksVisible() {
		return ticksVisible;
	}

	public Prop<Boolean> labelVisible() {
		return labelVisible;
	}

	/** @return length of the ticks in pixels */
	public Prop<Integer> tickSize() {
		return tickSize;
	}

	public Prop<Font> labelFont() {
		return labelFont;
	}

	public Prop<NumberToString> labelFormat() {
		return labelFormat;
	}

	/**
	 * @param value position of a tick in data space
	 * @return the label for the tick
	 */
	public String labelFor(double value) {
		// The format is read on every call, so setting labelFormat changes all later labels.
		return labelFormat.get().transform(value);
	}

}
