package com.norratro.pcr.view.analysis.melt.auto.std;

import com.norratro.pattern.ColorMap;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.melt.auto.std.DetailedMeltPeak;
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
 * Pattern stamp for temperatures of Tm peaks in MeltPeaks
 * 
 * 
 */
public class MeltPeakStamp implements PatternRenderer<DetailedMeltPeak> {
	/**
	 * Colour map built from the out-of-range colours plus a blue-to-red ramp; this class's own
	 * chooseColor computes its hue directly instead of using it.
	 */
	public static final ColorMap COLORMAP = new ColorMap(
			PCRViewUtils.tmTooHighColor(),
			PCRViewUtils.tmTooLowColor(), Color.blue, Color.cyan,
			Color.yellow, Color.red);
	private static final WellStampPainter PAINTER = new WellStampPainter();

	/** Help with this pattern */
	private final PatternRenderer.Help<DetailedMeltPeak> help = new PatternRenderer.Help<DetailedMeltPeak>();

	/** Range to display */
	private final Prop<Vec> range;

	/** Temperature part of detailed representation */
	private final Renderer<DetailedMeltPeak> detailed;

	/** Init with given properties */
	public MeltPeakStamp(Prop<Vec> range) {
		// Watching range lets patterns repaint when the displayed temperature range changes.
		this.help.watch(range);
		this.range = range;

		ListRendererBuilder<DetailedMeltPeak> lrb = new ListRendererBuilder<DetailedMeltPeak>();
		this.detailed = lrb
				.create(new Transformer<DetailedMeltPeak, List<Value>>() {
					@Override
					public List<Value> transform(DetailedMeltPeak from) {
						List<Value> values = new ArrayList<Value>();
						values.add(
								Value.of(Messages.getString("MeltPeakStamp.temperature"), from.getPeak().x(), Double.class));
						return values;
					}
				});
	}

	@Override
	public void stamp(Graphics2D g2, boolean hotHighlight, boolean hover,
			DetailedMeltPeak mp, Dimension cellSize, StampType type) {
		if (type.tooltip()) {
			// Background for tooltip
			TooltipHelp.paintBackground(g2, cellSize);
		}
		else {
			// Background well
			boolean filled = true;
			// A null peak gives the blank-well colour rather than failing.
			Color c = chooseColor(mp, this.range.get());
			PAINTER.paint(g2, hotHighlight, hover, c, 0, 0, cellSize.width,
					cellSize.height, filled);
		}
		if (type.large()) {
			detailed.paint(g2, cellSize, mp);
		}
	}

	@Override
	public Dimension getBounds(Graphics2D g2, DetailedMeltPeak mp) {
		return detailed.getBounds(g2, mp);
	}

	/**
	 * Paint on g2, not applying any mouse-over or transparency. Just paints the
	 * content as-is. Useful for printing.
	 * 
	 * @param g2
	 *            Graphics of some sort
	 * @param cellSize
	 *            Size of the cell to paint on
	 * @param mp
	 *            Value to display
	 */
	@Override
	public void paint(Graphics2D g2, Dimension cellSize, DetailedMeltPeak mp) {
		// Printing uses the tooltip style, so no well background or highlight is drawn.
		stamp(g2, false, false, mp, cellSize, StampType.Tooltip);
	}

	/**
	 * Generate the right color for a well, given a melt peak
	 * 
	 * @param mp
	 *            melt peak, or null for a blank well
	 * @param range
	 *            minimum and maximum temperature of the color range
	 * @return the well color
	 */
	public static Color chooseColor(DetailedMeltPeak mp, Vec range) {
		if (mp == null) {
			return PCRViewUtils.blankWellColor();
		}
		return chooseColor(mp.getPeak().x(), range);
	}

	/**
	 * Generate the right color for a well, given a temperature
	 * 
	 * @param temperature
	 * @param range
	 *            minimum and maximum temperature of the color range
	 * @return the well color
	 */
	public static Color chooseColor(double temperature, Vec range) {
		// Mapping
		double min = range.val(0);
		double max = range.val(1);
		// Normalises temperature to 0..1 within the range: min 60, max 90, temperature 75 gives
		// 0.5. Equal min and max divides by zero, giving infinity or NaN.
		float range01 = (float) ((temperature - min) / (max - min));
		// NaN fails both comparisons and falls through to the hue branch.
		if (range01 < 0) {
			return PCRViewUtils.tmTooLowColor();
		}
		else if (range01 > 1) {
			return PCRViewUtils.tmTooHighColor();
		}
		else {
			// Hue from red to blue, constant saturation and brightness
			float h = 0.65f * (1f - range01);
			float s = 1f;
			float b = 1f;
			return Color.getHSBColor(h, s, b);
		}
	}

	/**
	 * Produce a gradient paint of given width for use in key panel
	 * 
	 * @param width
	 * @return the gradient paint
	 */
	public static Paint tmGradientPaint(int width) {
		// Color interpolation
		final int tmStepBreaks = 6;
		final Color[] colors = new Color[tmStepBreaks];
		final float[] fractions = new float[tmStepBreaks];
		// Range padded by 0.1 either side so the integer steps 0..5 all fall inside it and none
		// take the too-low or too-high colour.
		Vec range = Vecs.xy(-0.1, tmStepBreaks - 1 + 0.1);
		for (int i = 0; i < tmStepBreaks; i++) {
			colors[i] = chooseColor(i, range);
			// Evenly spaced stops: 0, 0.2, 0.4, 0.6, 0.8, 1.0, strictly increasing as
			// LinearGradientPaint requires.
			fractions[i] = (i / (float) (tmStepBreaks - 1));
		}
		// Width below 2 makes start and end points coincide, which LinearGradientPaint rejects.
		LinearGradientPaint lgp = new LinearGradientPaint(0, 0, width - 1, 0, fractions, colors);
		return lgp;
	}

	/**
	 * Make key showing the color for each part of the display
	 * 
	 * @return the key panel
	 */
	public static JPanel makeKey() {
		JLabel keyText1 = new JLabel(
				"<html>"+Messages.getString("MeltPeakStamp.well_color_explanation")+"</html>");

		JLabel okSwatch = new JLabel(Messages.getString("MeltPeakStamp.tm_within_range"), new ColorSwatchIcon(
				tmGradientPaint(20)), 10);
		JLabel tooLowSwatch = new JLabel(Messages.getString("MeltPeakStamp.tm_below_minimum"), new ColorSwatchIcon(
				PCRViewUtils.tmTooLowColor()), 10);
		JLabel tooHighSwatch = new JLabel(Messages.getString("MeltPeakStamp.tm_above_maximum"), new ColorSwatchIcon(
				PCRViewUtils.tmTooHighColor()), 10);
		JLabel noMeltSwatch = new JLabel(Messages.getString("MeltPeakStamp.empty_or_negative"), new ColorSwatchIcon(
				PCRViewUtils.blankWellColor()), 10);

		// Form layout so the panel is sized to just fit
		FormLayout layout = new FormLayout(
				"fill:30dlu:grow, 3dlu, fill:30dlu:grow,", // Main columns and
				// gap
				"pref, 7dlu, pref, 3dlu, pref"); // Ensures fixed gap between
		// caption sections
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();

		// Explanation text spans all three columns; swatches sit in columns 1 and 3 around the
		// 3dlu gap.
		builder.add(keyText1, cc.xyw(1, 1, 3));

		builder.add(okSwatch, cc.xy(1, 3));
		builder.add(noMeltSwatch, cc.xy(3, 3));
		builder.add(tooLowSwatch, cc.xy(1, 5));
		builder.add(tooHighSwatch, cc.xy(3, 5));

		return builder.getPanel();
	}

	// Pattern<DetailedMeltPeak> ----------------------------------------------

	@Override
	public void listen(Pattern<DetailedMeltPeak> pattern) {
		help.listen(pattern);
	}

	@Override
	public void unlisten(Pattern<DetailedMeltPeak> pattern) {
		help.unlisten(pattern);
	}

	@Override
	public boolean shouldRender(DetailedMeltPeak value) {
		return true;
	}

	@Override
	public void stamp(Graphics2D g2, boolean hotHighlight, boolean hover,
			DetailedMeltPeak value, Dimension cellSize, StampType type,
			Shape shapeToFill, Point offset) {
		// Offset is applied only for the translated painting and undone afterwards, so callers
		// keep their transform.
		if (type.tooltip()) {
			// Background for tooltip
			g2.translate(offset.x, offset.y);
			TooltipHelp.paintBackground(g2, cellSize);
			g2.translate(-offset.x, -offset.y);
		}
		else {
			// Background well
			boolean filled = true;
			Color c = chooseColor(value, this.range.get());
			// The painter receives the offset directly, unlike the tooltip and detail painting
			// which translate g2.
			PAINTER.paint(g2, hotHighlight, hover, c, offset.x, offset.y,
					cellSize.width, cellSize.height, filled, shapeToFill);
		}
		if (type.large()) {
			g2.translate(offset.x, offset.y);
			detailed.paint(g2, cellSize, value);
			g2.translate(-offset.x, -offset.y);
		}
	}

}
