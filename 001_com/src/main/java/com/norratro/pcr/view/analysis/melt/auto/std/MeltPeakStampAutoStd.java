package com.norratro.pcr.view.analysis.melt.auto.std;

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

/**
 * Pattern stamp for temperatures of Tm peaks in MeltPeaks
 */
public class MeltPeakStampAutoStd implements PatternRenderer<MeltPeak> {
	private static final WellStampPainter PAINTER = new WellStampPainter();
	/**
	 * Colour map used both for in-range well colours and the key gradient, so the two always
	 * match.
	 */
	public static final ColorMap COLORMAP = new ColorMap(
			PCRViewUtils.tmTooHighColor(),
			PCRViewUtils.tmTooLowColor(), Color.blue, Color.cyan,
			Color.yellow, Color.red);

	/** Help with this pattern */
	private final PatternRenderer.Help<MeltPeak> help = new PatternRenderer.Help<MeltPeak>();

	/** Range to display */
	private final Prop<Vec> range;

	/** Temperature part of detailed representation */
	private final Renderer<MeltPeak> detailed;

	/** Init with given properties */
	public MeltPeakStampAutoStd(Prop<Vec> range) {
		// Watching range lets patterns repaint when the displayed temperature range changes.
		this.help.watch(range);
		this.range = range;

		ListRendererBuilder<MeltPeak> lrb = new ListRendererBuilder<MeltPeak>();
		this.detailed = lrb.create(new Transformer<MeltPeak, List<Value>>() {

			@Override
			public List<Value> transform(MeltPeak from) {
				List<Value> values = new ArrayList<Value>();
				values.add(Value.of("Temperature", from.getTemperature(), Double.class));
				return values;
			}

		});
	}

	@Override
	public void stamp(Graphics2D g2, boolean hotHighlight, boolean hover,
			MeltPeak mp, Dimension cellSize, StampType type) {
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
	public Dimension getBounds(Graphics2D g2, MeltPeak mp) {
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
	public void paint(Graphics2D g2, Dimension cellSize, MeltPeak mp) {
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
	public static Color chooseColor(MeltPeak mp, Vec range) {
		if (mp == null) {
			return PCRViewUtils.blankWellColor();
		}
		return chooseColor(mp.getTemperature(), range);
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
		// Normalised position only decides the out-of-range cases; in-range colour comes from
		// COLORMAP with the raw temperature. Equal min and max divides by zero.
		float range01 = (float) ((temperature - min) / (max - min));
		Color result;
		if (range01 < 0) {
			result = PCRViewUtils.tmTooLowColor();
		}
		else if (range01 > 1) {
			result = PCRViewUtils.tmTooHighColor();
		}
		else {
			// NaN from a zero-width range also lands here.
			result = COLORMAP.chooseColor(temperature, range);
		}
		return result;
	}

	/**
	 * Produce a gradient paint of given width for use in key panel
	 * 
	 * @return the gradient paint
	 */
	public static Paint tmGradientPaint(int width) {
		// Same map as the wells, so the key swatch matches in-range colours.
		return COLORMAP.makeHorizontalPaint(width);
	}

	/**
	 * Make key showing the color for each part of the display
	 * 
	 * @return the key panel
	 */
	public static JPanel makeKey() {
		JLabel keyText1 = new JLabel(
				"<html>Each well is colored by its Tm for the selected peak area.</html>");

		JLabel okSwatch = new JLabel("Tm within range", new ColorSwatchIcon(
				tmGradientPaint(20)), 10);
		JLabel tooLowSwatch = new JLabel("Tm below minimum", new ColorSwatchIcon(
				PCRViewUtils.tmTooLowColor()), 10);
		JLabel tooHighSwatch = new JLabel("Tm above maximum", new ColorSwatchIcon(
				PCRViewUtils.tmTooHighColor()), 10);
		JLabel noMeltSwatch = new JLabel("Empty / Negative", new ColorSwatchIcon(
				PCRViewUtils.blankWellColor()), 10);

		// Form layout so the panel is sized to just fit
		FormLayout layout = new FormLayout(
				"fill:30dlu:grow, 3dlu, fill:30dlu:grow,", // Main columns and
															// gap
				"pref, 7dlu, pref, 3dlu, pref"); // Ensures fixed gap between
													// caption sections
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();

		builder.add(keyText1, cc.xyw(1, 1, 3));

		builder.add(okSwatch, cc.xy(1, 3));
		builder.add(noMeltSwatch, cc.xy(3, 3));
		builder.add(tooLowSwatch, cc.xy(1, 5));
		builder.add(tooHighSwatch, cc.xy(3, 5));

		return builder.getPanel();
	}

	// Pattern<MeltPeak> ------------------------------------------------------

	@Override
	public void listen(Pattern<MeltPeak> pattern) {
		help.listen(pattern);
	}

	@Override
	public void unlisten(Pattern<MeltPeak> pattern) {
		help.unlisten(pattern);
	}

	@Override
	public boolean shouldRender(MeltPeak value) {
		return true;
	}

	@Override
	public void stamp(Graphics2D g2, boolean hotHighlight, boolean hover,
			MeltPeak value, Dimension cellSize, StampType type,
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
