package org.tornetro.graph;

import java.awt.Color;
import java.awt.Insets;
import java.awt.Rectangle;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.generic.axis.AxisLinear;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Settings of a graph common to both graph trees: size, insets, axes and
 * their styles, background, quality, the message shown without data, zoom and
 * the active input.
 * <p>
 * Pixels of the {@link DataSpaceTransform} are those of the graph component
 * (y growing downwards); the data area lies inside the insets.
 */
public abstract class AbstractGraphSettings extends BeanDefault implements DataSpaceTransform {

	/** Default insets around the data area */
	protected static final Insets DEFAULT_INSETS = new Insets(10, 60, 40, 10);

	/** Insets wanted around the data area */
	private final Insets desired;
	/** Insets in use: the painters may grow them to fit labels */
	private final Insets insets;

	private final Prop<Integer> width = editable("width", 400);
	private final Prop<Integer> height = editable("height", 300);
	private final Prop<Color> background = addProp(PropImmutable.editable(Color.class, "background", Color.white));
	private final Prop<Boolean> quality = editable("quality", false);
	private final Prop<Integer> switchToLowQualityAtNPoints = editable("switchToLowQualityAtNPoints", 10000);
	private final Prop<String> nullData = editable("nullData", "");
	private final Prop<Boolean> zoomed = editable("zoomed", false);
	private final Prop<String> active = editable("active", "");
	private final Prop<Axis> xAxis = addProp(PropImmutable.editable(Axis.class, "xAxis", (Axis) new AxisLinear(0)));
	private final Prop<Axis> yAxis = addProp(PropImmutable.editable(Axis.class, "yAxis", (Axis) new AxisLinear(1)));
	private final Prop<AxisStyler> xStyle = addProp(PropImmutable.editable(AxisStyler.class, "xStyle", new AxisStyler()));
	private final Prop<AxisStyler> yStyle = addProp(PropImmutable.editable(AxisStyler.class, "yStyle", new AxisStyler()));

	/**
	 * @param insets insets wanted around the data area
	 */
	protected AbstractGraphSettings(Insets insets) {
		// Cloned so that changing the insets here never changes the caller's Insets, such as the
		// shared DEFAULT_INSETS.
		this.desired = (Insets) insets.clone();
		// A separate clone, so that growing the insets in use leaves the desired insets unchanged.
		this.insets = (Insets) insets.clone();
	}

	/**
	 * Copies the values of other into this, with duplicated axes.
	 */
	protected void copy(AbstractGraphSettings other) {
		// Copies the insets in use. The desired insets are set by the constructor, as dup does
		// with insetsDesired.
		insets.set(other.insets.top, other.insets.left, other.insets.bottom, other.insets.right);
		width.set(other.width.get());
		height.set(other.height.get());
		background.set(other.background.get());
		quality.set(other.quality.get());
		switchToLowQualityAtNPoints.set(other.switchToLowQualityAtNPoints.get());
		nullData.set(other.nullData.get());
		zoomed.set(other.zoomed.get());
		active.set(other.active.get());
		// Axes are duplicated because zooming sets their zoomed limits. Shared axes would zoom
		// both graphs. The stylers are shared.
		xAxis.set(other.xAxis.get().dup());
		yAxis.set(other.yAxis.get().dup());
		xStyle.set(other.xStyle.get());
		yStyle.set(other.yStyle.get());
	}

	/** @return width of the graph in pixels */
	public Prop<Integer> width() {
		return width;
	}

	/** @return height of the graph in pixels */
	public Prop<Integer> height() {
		return height;
	}

	/** @return the insets in use around the data area (live) */
	public Insets insets() {
		return insets;
	}

	/** @return a copy of the insets wanted around the data area */
	public Insets insetsDesired() {
		// Returns a copy so callers cannot change the desired insets.
		return (Insets) desired.clone();
	}

	/**
	 * @param left left inset to use, for example to fit the y axis labels
	 */
	public void setInsetLeft(int left) {
		insets.left = left;
	}

	/**
	 * @param bottom bottom inset to use, for example to fit a component below
	 *            the data area
	 */
	public void setInsetBottom(int bottom) {
		insets.bottom = bottom;
	}

	/**
	 * @param bottom bottom inset wanted from now on
	 */
	public void setDesiredInsetBottom(int bottom) {
		desired.bottom = bottom;
	}

	/** @return the data area, inside the insets, in pixels of the graph */
	public Rectangle bounds() {
		// For example, 400x300 with insets (10, 60, 40, 10) gives Rectangle(60, 10, 330, 250). The
		// size goes negative when the insets exceed the graph.
		return new Rectangle(insets.left, insets.top,
				width.get() - insets.left - insets.right,
				height.get() - insets.top - insets.bottom);
	}

	public Prop<Color> background() {
		return background;
	}

	/** @return true to paint antialiased */
	public Prop<Boolean> quality() {
		return quality;
	}

	/** @return number of points above which painting is not antialiased */
	public Prop<Integer> switchToLowQualityAtNPoints() {
		return switchToLowQualityAtNPoints;
	}

	/** @return message shown when there is no data */
	public Prop<String> nullData() {
		return nullData;
	}

	/** @return true when the axes use the zoomed limits */
	public Prop<Boolean> zoomed() {
		return zoomed;
	}

	/** @return name of the input that receives the mouse (zoom, select, ...) */
	public Prop<String> active() {
		return active;
	}

	public Prop<Axis> xAxis() {
		return xAxis;
	}

	public Prop<Axis> yAxis() {
		return yAxis;
	}

	public Prop<AxisStyler> xStyle() {
		return xStyle;
	}

	public Prop<AxisStyler> yStyle() {
		return yStyle;
	}

	/**
	 * Zooms to a box given in pixels of the graph. A box side of -1 (a box
	 * spanning the whole data area in that direction) keeps the displayed
	 * limits of that axis.
	 */
	public void manualLimits(int minX, int maxX, int minY, int maxY) {
		// Pixel y grows downwards. The box's bottom (maxY) gives the lowest data y, and its top
		// (minY) gives the highest.
		Vec low = pixelToData(minX, maxY);
		Vec high = pixelToData(maxX, minY);
		Axis x = xAxis.get();
		Axis y = yAxis.get();
		// A negative minX keeps both x limits at actualMin and actualMax. A negative minY does the
		// same for y.
		x.zoomedMin().set(minX < 0 ? x.actualMin() : low.x());
		x.zoomedMax().set(minX < 0 ? x.actualMax() : high.x());
		y.zoomedMin().set(minY < 0 ? y.actualMin() : low.y());
		y.zoomedMax().set(minY < 0 ? y.actualMax() : high.y());
		zoomed.set(true);
	}

	@Override
	public Vec pixelToData(double x, double y) {
		Rectangle area = bounds();
		// Maps the pixel to a fraction of the data area, 0 at the left or bottom edge and 1 at the
		// right or top. With the bounds above, pixel x 60 gives 0 and x 390 gives 1.
		return Vecs.xy(xAxis.get().axisToData((x - area.getMinX()) / area.getWidth()),
				yAxis.get().axisToData((area.getMaxY() - y) / area.getHeight()));
	}

	@Override
	public Vec dataToPixel(Vec v) {
		Rectangle area = bounds();
		// Inverse of pixelToData. Fraction 0 of the y axis lands on the bottom edge (maxY).
		return Vecs.xy(area.getMinX() + area.getWidth() * xAxis.get().dataToAxis(v.x()),
				area.getMaxY() - area.getHeight() * yAxis.get().dataToAxis(v.y()));
	}

}
