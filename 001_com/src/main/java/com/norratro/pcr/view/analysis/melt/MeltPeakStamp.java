package com.norratro.pcr.view.analysis.melt;

import com.norratro.pattern.ColorMap;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.melt.MeltPeak;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.WellStampPainter;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.tornetro.graph.ListRendererBuilder;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.ColorSwatchIcon;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Draws melt peaks
 */
public class MeltPeakStamp implements PatternRenderer<MeltPeak> {

	/**
	 * Colormap for melt peaks
	 */
	public static final ColorMap COLORMAP = new ColorMap(
			PCRViewUtils.tmTooHighColor(), PCRViewUtils.tmTooLowColor(),
			Color.blue, Color.cyan, Color.yellow, Color.red
			);
	
	/**
	 * The painter to use to draw melt peaks
	 */
	private static final WellStampPainter PAINTER = new WellStampPainter();

	/**
	 * Helper
	 */
	private final Help<MeltPeak> help = new Help<MeltPeak>();

	/**
	 * Range of Tm to display.
	 * Tm below Vec.val(0) is drawn in the too-low color,
	 * Tm above Vec.val(1) is drawn in the too-high color.
	 */
	private final Prop<Vec> range;
	
	/**
	 * Renderer to use when displaying at given size
	 */
	private final Renderer<MeltPeak> detailed;

	/**
	 * Construct
	 * 
	 * @param range the {@link #range}
	 */
	public MeltPeakStamp(Prop<Vec> range) {
		// Watching the range makes patterns using this stamp repaint when the Tm range changes.
		help.watch(range);
		this.range = range;
		
		// Create a renderer which renders details at given size
		detailed = new ListRendererBuilder<MeltPeak>()
		.create(new Transformer<MeltPeak, List<Value>>() {

			@Override
			public List<Value> transform(MeltPeak mp) {
				List<Value> values = new ArrayList<Value>();
				values.add(Value.of("Temperature", mp.getTemperature(), Double.class));
				return values;
			}
		});
	}

	@Override
	public void stamp(Graphics2D g, boolean selected, boolean highlighted,
			MeltPeak record, Dimension bounds, StampType type) {
		
		
		if(type.tooltip()) {
			// Blank tooltip
			TooltipHelp.paintBackground(g, bounds);
		} else {
			boolean opaque = true;
			// The range is read on every stamp, so colours follow the current prop value without
			// being cached.
			Color color = chooseColor(record, range.get());

			int height = bounds.height;
			int width = bounds.width;
			PAINTER.paint(g, selected, highlighted, color, 0, 0, width, height, opaque);
		}

		if(type.large()) {
			detailed.paint(g, bounds, record);
		}
	}

	@Override
	public Dimension getBounds(Graphics2D g, MeltPeak record) {
		return detailed.getBounds(g, record);
	}

	@Override
	public void paint(Graphics2D g, Dimension bounds, MeltPeak record) {
		// Painting in detail goes through the tooltip style, drawing a tooltip background and not
		// a coloured well.
		stamp(g, false, false, record, bounds, StampType.Tooltip);
	}

	/**
	 * Choose a color for a given melt peak (or negative/empty well)
	 * 
	 * @param mp the {@link MeltPeak} to show, may be null
	 * @param range range of Tm to fill colormap
	 * @return the {@link Color} to show with
	 */
	public static Color chooseColor(MeltPeak mp, Vec range) {
		if(mp == null) {
			return PCRViewUtils.blankWellColor();
		}

		return chooseColor(mp.getTemperature(), range);
	}

	/**
	 * Choose a color for a given Tm, shading hue from blue to red across the range.
	 * 
	 * @param tm the Tm temperature
	 * @param range range of Tm to fill colormap
	 * @return the {@link Color} to show with
	 */
	public static Color chooseColor(double tm, Vec range) {
		double maxVal = range.val(1);
		double minVal = range.val(0);

		// Scale value
		float f = (float) ((tm - minVal) / (maxVal - minVal));

		if(f < 0) {
			return PCRViewUtils.tmTooLowColor();
		}
		if(f > 1) {
			return PCRViewUtils.tmTooHighColor();
		}

		// Hue runs from 0.65 (blue) at the minimum to 0 (red) at the maximum, so f 0.5 gives hue
		// 0.325.
		return Color.getHSBColor((1f - f) * 0.65f, 1, 1);
	}

	/**
	 * Make a paint which goes smoothly between temperatures
	 * 
	 * @param width width of paint in pixels
	 * @return the {@link Paint}
	 */
	public static Paint tmGradientPaint(int width) {
		
		int steps = 6;
		Color[] colors = new Color[steps];
		float[] proportions = new float[steps];
		// Padding the range by 0.1 on each side keeps the integer stops 0 and 5 strictly inside
		// it, so the end stops get in-range colours and not the too-low or too-high colours.
		Vec range = Vecs.xy(-0.1, (steps - 1) + 0.1);
		
		for(int i = 0; i < steps; i++) {
			colors[i] = chooseColor(i, range);
			// The stops are evenly spaced from 0 to 1 (0, 0.2, ... 1), as LinearGradientPaint
			// requires increasing fractions.
			proportions[i] = ((float) i) / (steps - 1);
		}

		// The gradient ends at width - 1 so the last pixel column gets the final red stop.
		Paint p = new LinearGradientPaint(0f, 0f, width - 1, 0f, proportions, colors);
		return p;
	}

	/**
	 * Create a key panel
	 * 
	 * @return the panel
	 */
	public static JPanel makeKey()
	{
		JLabel desc = new JLabel("<html>Each well is colored by its Tm for the selected peak area.</html>");
		JLabel inRange = new JLabel("Tm within range", new ColorSwatchIcon(tmGradientPaint(20)), SwingConstants.LEADING);
		JLabel lowRange = new JLabel("Tm below minimum", new ColorSwatchIcon(PCRViewUtils.tmTooLowColor()), SwingConstants.LEADING);
		JLabel highRange = new JLabel("Tm above maximum", new ColorSwatchIcon(PCRViewUtils.tmTooHighColor()), SwingConstants.LEADING);
		JLabel emptyWell = new JLabel("Empty / Negative", new ColorSwatchIcon(PCRViewUtils.blankWellColor()), SwingConstants.LEADING);

		FormLayout layout = new FormLayout("fill:30dlu:grow, 3dlu, fill:30dlu:grow,", "pref, 7dlu, pref, 3dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		builder.add(desc, cc.xyw(1, 1, 3));
		builder.add(inRange, cc.xy(1, 3));
		builder.add(emptyWell, cc.xy(3, 3));
		builder.add(lowRange, cc.xy(1, 5));
		builder.add(highRange, cc.xy(3, 5));
		
		return builder.getPanel();
	}
	
	@Override
	public void listen(Pattern<MeltPeak> pattern) {
		help.listen(pattern);
	}

	@Override
	public void unlisten(Pattern<MeltPeak> pattern) {
		help.unlisten(pattern);
	}

	@Override
	public boolean shouldRender(MeltPeak record) {
		return true;
	}

	@Override
	public void stamp(Graphics2D g, boolean selected, boolean highlighted,
			MeltPeak record, Dimension bounds, StampType type, Shape clip, Point offset) {
		
		// Offset translations are undone right after drawing, so the caller's Graphics2D is left
		// as it was passed in.
		if(type.tooltip()) {
			// Blank tooltip
			g.translate(offset.x, offset.y);
			TooltipHelp.paintBackground(g, bounds);
			g.translate(-offset.x, -offset.y);
		} else {
			boolean opaque = true;
			Color color = chooseColor(record, range.get());

			int height = bounds.height;
			int width = bounds.width;
			// Here the painter gets the offset and clip directly instead of using a translated
			// graphics.
			PAINTER.paint(g, selected, highlighted, color, offset.x, offset.y, width, height, opaque,
					clip);
		}

		if(type.large()) {
			g.translate(offset.x, offset.y);
			detailed.paint(g, bounds, record);
			g.translate(-offset.x, -offset.y);
		}
	}

}
