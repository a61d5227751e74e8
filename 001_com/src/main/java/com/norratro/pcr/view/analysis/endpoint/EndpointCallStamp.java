/*
 * Paints a genotype call as a colored well, choosing the color from the call's two boolean flags.
 * Both stamp overloads and paint pick the color through the shared chooseColor and hand drawing to
 * one shared WellStampPainter; the overload with clip and translation draws at the translation
 * offset, the other at the origin. Listener registration is passed to a Help instance.
 */
package com.norratro.pcr.view.analysis.endpoint;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.WellStampPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;

public class EndpointCallStamp implements PatternRenderer<EndpointCall> {
	
	/**
	 * Row index comes from call2 and column index from call1, so false/false is NA, call1 only is
	 * homozygote 1, call2 only is homozygote 2 and both is heterozygous.
	 */
	private final static Color[][] colors = {
		{PCRViewUtils.naColor(), PCRViewUtils.homo1Color()},
		{PCRViewUtils.homo2Color(), PCRViewUtils.heterozygousColor()}
	};
	
	private static final WellStampPainter PAINTER = new WellStampPainter();
	
	private final Help<EndpointCall> help = new Help<EndpointCall>();

	@Override
	public void stamp(Graphics2D g, boolean selected, boolean hovered,
			EndpointCall stampable, Dimension bounds, StampType type) {

		Color color = chooseColor(stampable);
		PAINTER.paint(g, selected, hovered, color, 0, 0, bounds.width, bounds.height, true);

	}

	@Override
	public Dimension getBounds(Graphics2D g, EndpointCall stampable) {
		// Fixed preferred size that ignores the call.
		return new Dimension(100, 100);
	}

	@Override
	public void paint(Graphics2D g, Dimension bounds, EndpointCall stampable) {
		// Draws as an unselected, unhovered tooltip stamp at the origin.
		stamp(g, false, false, stampable, bounds, StampType.Tooltip);
	}

	@Override
	public void stamp(Graphics2D g, boolean selected, boolean hovered,
			EndpointCall stampable, Dimension bounds, StampType type, Shape clip, Point translation) {
		
		Color color = chooseColor(stampable);
		PAINTER.paint(g, selected, hovered, color, translation.x, translation.y, bounds.width, bounds.height, true, clip);

	}
	
	/**
	 * A null call gives the blank-well color; otherwise the two flags index the table, e.g. call1
	 * true and call2 false read colors[0][1], the homozygote 1 color.
	 */
	public static Color chooseColor(EndpointCall call) {
		
		Color color = PCRViewUtils.blankWellColor();
		if(call != null) {
			color = colors
					[ (call.call2().get() ? 1 : 0) ]
					[ (call.call1().get() ? 1 : 0) ];
		}
		return color;
		
	}

	@Override
	public void listen(Pattern<EndpointCall> pattern) {
		help.listen(pattern);	
	}

	@Override
	public void unlisten(Pattern<EndpointCall> pattern) {
		help.unlisten(pattern);
	}

	@Override
	public boolean shouldRender(EndpointCall stampable) {
		return true;
	}

}
