/*
 * Draws a CQ call as a filled well stamp, and supplies the static color scale, gradient and legend
 * panel shared with the amplification graphs. Both stamp methods get their color from chooseColor.
 * When the stamp type is large, they then overlay a detailed list of the call's positive flag and
 * CQ. Tooltip stamps get only a background before that overlay. The patterns passed to listen and
 * unlisten go to a helper that also watches the range property.
 */
package com.norratro.pcr.view.analysis.cq;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.cq.CQCall;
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
 * Renders CQ calls as well stamps, colored by CQ within a range
 */
public class CQCallStamp implements PatternRenderer<CQCall> {

	/**
	 * One painter is shared by every instance.
	 */
	private static final WellStampPainter PAINTER = new WellStampPainter();
	/**
	 * Helper that watches the range property and receives the patterns passed to listen and
	 * unlisten.
	 */
	private final Help<CQCall> help = new Help<CQCall>();
	private final Prop<Vec> range;
	
	private final Renderer<CQCall> detailed;
	
	public CQCallStamp(Prop<Vec> range) {
		super();
		help.watch(range);
		this.range = range;
		// Large stamps and getBounds use this renderer, which lists two values: whether the call
		// is positive, and its CQ.
		this.detailed = new ListRendererBuilder<CQCall>().create(
				new Transformer<CQCall, List<Value>>() {

					@Override
					public List<Value> transform(CQCall from) {
						List<Value> values = new ArrayList<Value>();
						values.add(Value.of("Positive", from.positive().get(), Boolean.class));
						values.add(Value.of(PCR.CQ_STRING, from.cq().get(), Double.class));					
						return values;
					}
					
				}
			);
	}

	@Override
	public void stamp(Graphics2D g, boolean over, boolean selected, CQCall entity, Dimension displaySize, StampType type, Shape clip, Point loc) {
		// Tooltip stamps get only the tooltip background; the translation to loc is undone
		// afterwards, so g returns to its original origin.
		if (type.tooltip()) {
            g.translate(loc.x, loc.y);
            TooltipHelp.paintBackground(g, displaySize);
            g.translate(-loc.x, -loc.y);
        } else {
			boolean filled = true;
			Color color = chooseColor(entity, range.get());
			
			// Stamps are always filled; the position and clip go straight to the painter instead
			// of translating g.
			PAINTER.paint(g, over, selected, color, loc.x, loc.y, displaySize.width, displaySize.height, filled, clip);
		}
		
		if (type.large()) {
			// The detailed values are painted relative to loc, then the translation is reversed.
			g.translate(loc.x, loc.y);
			detailed.paint(g, displaySize, entity);
			g.translate(-loc.x, -loc.y);
		}
		
	}

	@Override
	public void stamp(Graphics2D g, boolean over, boolean selected, CQCall entity, Dimension displaySize, StampType type) {
		// Same as the located variant, but drawn at the origin of g with no clip.
		if (type.tooltip()) {
			TooltipHelp.paintBackground(g, displaySize);
		} else {
			boolean filled = true;
			Color color = chooseColor(entity, range.get());
			PAINTER.paint(g, over, selected, color, 0, 0, displaySize.width, displaySize.height, filled);
		}
		
		if (type.large()) {
			detailed.paint(g, displaySize, entity);
		}
	}

	@Override
	public Dimension getBounds(Graphics2D g, CQCall entity) {
		// Bounds come from the detailed value list, not from the stamp painter.
		return detailed.getBounds(g, entity);
	}
	
	@Override
	public void paint(Graphics2D g, Dimension size, CQCall value) {
		// Painting a value draws it as a Tooltip stamp at the origin.
		stamp(g, false, false, value, size, StampType.Tooltip);
	}
	
	public static Color chooseColor(CQCall call, Vec range) {
		// Null calls and calls not marked positive share the blank-well color; positive() and cq()
		// are unboxed, so both must hold values.
		if (call == null) {
			return PCRViewUtils.blankWellColor();
		}
		if (call.positive().get()) {
			return chooseColor(call.cq().get(), range);
		} else {
			return PCRViewUtils.blankWellColor();
		}
	}	
	
	public static Color chooseColor(double cq, Vec range) {
		// Position of cq within the range; hue runs from red at range.0 towards blue at range.1
		float r = (float)((cq - range.val(0))/(range.val(1) - range.val(0)));
		if (r < 0) {
			return PCRViewUtils.cqTooEarlyColor();
		} else if (r > 1) {
			return PCRViewUtils.cqTooLateColor();
		} else {
			// Saturation and brightness stay at full; only the hue varies across the range.
			return Color.getHSBColor(r * 0.65f, 1f, 1f);
		}
	}
	
	public static Paint cqGradientPaint(int width) {
		// Six evenly spaced stops sit at fractions 0, 0.2 and so on up to 1. The range is padded
		// by 0.1 on each side, so i = 0 gives r ≈ 0.019 and i = 5 gives r ≈ 0.981, which keeps
		// every stop inside the range and away from the too-early and too-late colors.
		int size = 6;
		Color[] colors = new Color[size];
		float[] fractions = new float[size];
		Vec range = Vecs.xy(-.1, size - 1 + .1);
		for (int i = 0; i < size; i++) {
			colors[i] = chooseColor(i, range);
			fractions[i] = ((float)i)/(size - 1);
		}
		// Horizontal gradient across the given width, from x 0 to width - 1.
		return new LinearGradientPaint(0, 0, width - 1, 0, fractions, colors);
	}
	
	public static JPanel makeKey() {
		
		JLabel desc = new JLabel("<html>Each well is colored by its " +
				PCR.CQ_STRING + " for the selected dye.<br />The same " +
				PCR.CQ_STRING + " range and colors are used for amplification graphs.</html>");
		
		JLabel gradient = new JLabel(PCR.CQ_STRING + " within range", new ColorSwatchIcon(cqGradientPaint(20)), JLabel.LEADING);
		JLabel tooEarly = new JLabel(PCR.CQ_STRING + " too early", new ColorSwatchIcon(PCRViewUtils.cqTooEarlyColor()), JLabel.LEADING);
		JLabel tooLate  = new JLabel(PCR.CQ_STRING + " too late", new ColorSwatchIcon(PCRViewUtils.cqTooLateColor()), JLabel.LEADING);
		JLabel negative = new JLabel("Empty / Negative", new ColorSwatchIcon(PCRViewUtils.blankWellColor()), JLabel.LEADING);
		
		// Two growing columns separated by a 3dlu gap. The rows hold the description, then the
		// gradient and negative swatches, then the too-early and too-late swatches.
		FormLayout layout = new FormLayout(
				"fill:30dlu:grow, 3dlu, fill:30dlu:grow,",
	            "pref, 7dlu, pref, 3dlu, pref");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		// The description spans all three columns.
		builder.add(desc, cc.xyw(1, 1, 3));
		builder.add(gradient, cc.xy(1, 3));
		builder.add(negative, cc.xy(3, 3));
		builder.add(tooEarly, cc.xy(1, 5));
		builder.add(tooLate,  cc.xy(3, 5));
		
		return builder.getPanel();
		
		
	}

	@Override
	public void listen(Pattern<CQCall> pattern) {
		help.listen(pattern);
	}

	@Override
	public void unlisten(Pattern<CQCall> pattern) {
		help.unlisten(pattern);
	}

	@Override
	public boolean shouldRender(CQCall entity) {
		// Every call is drawn, including calls that are not positive.
		return true;
	}
	
}
