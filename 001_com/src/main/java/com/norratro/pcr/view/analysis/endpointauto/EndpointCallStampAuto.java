/*
 * Paints an automatic endpoint call as a well stamp, coloured by its two boolean calls. Both stamp
 * overloads get their colour from chooseColor and hand the drawing to one shared WellStampPainter.
 * paint goes through the first stamp overload as a tooltip stamp. Listener registration is passed
 * on to a Help instance.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.WellStampPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;

/**
 * Renderer for PCR endpoint calls for the automatic classifier.
 * 
 */
public class EndpointCallStampAuto implements PatternRenderer<EndpointCallAuto> {
	

	/**
	 * The colours are indexed [call2][call1]: neither call gives the n/a colour, only call1 gives
	 * homo1, only call2 gives homo2, and both give heterozygous.
	 */
	private static final Color colors[][] = new Color[][] {
		{ PCRViewUtils.naColor(), PCRViewUtils.homo1Color() },
		{ PCRViewUtils.homo2Color(), PCRViewUtils.heterozygousColor() }
	};

	private static final WellStampPainter PAINTER = new WellStampPainter();

	private final Help<EndpointCallAuto> help = new PatternRenderer.Help<EndpointCallAuto>();

	@Override
	public void stamp(Graphics2D g2, boolean hint, boolean highlighted, EndpointCallAuto value, Dimension availableSize, StampType type) {
		
		Color c = chooseColor(value);
		
		// The stamp fills the whole available size, starting at the top-left corner.
		PAINTER.paint(g2, hint, highlighted, c, 0, 0, availableSize.width, availableSize.height, true);
	}

	@Override
	public void stamp(Graphics2D g2, boolean hint, boolean highlighted, EndpointCallAuto value, Dimension availableSize, StampType type, Shape clip, Point origin) {
		
		Color c = chooseColor(value);
		
		// This variant draws at the given origin and passes the clip through to the painter.
		PAINTER.paint(g2, hint, highlighted, c, origin.x, origin.y, availableSize.width, availableSize.height, true, clip);
	}

	@Override
	public Dimension getBounds(Graphics2D g2, EndpointCallAuto value) {
		// Ignore the value
		return new Dimension(100, 100);
	}

	@Override
	public void paint(Graphics2D g2, Dimension bounds, EndpointCallAuto value) {
		stamp(g2, false, false, value, bounds, StampType.Tooltip);
	}

	@Override
	public void listen(Pattern<EndpointCallAuto> pattern) {
		help.listen(pattern);
	}

	@Override
	public void unlisten(Pattern<EndpointCallAuto> pattern) {
		help.unlisten(pattern);
	}

	@Override
	public boolean shouldRender(EndpointCallAuto value) {
		// Can always be rendered
		return true;
	}
	
	/**
	 * @param endpoint call to pick a color for, may be null
	 * @return color to use
	 */
	public static Color chooseColor(EndpointCallAuto endpoint) {
	
		// A null call keeps the blank-well colour.
		Color c = PCRViewUtils.blankWellColor();
		
		if (endpoint != null) {
			// For example, call1 true and call2 false selects colors[0][1], the homo1 colour.
			c = colors[endpoint.call2().get() ? 1 : 0]
			                              		  [endpoint.call1().get() ? 1 : 0];
			
		}
		return c;
	}

}
