/*
 * Pattern renderer that draws a Color as a swatch, handing every draw to one shared static
 * WellStampPainter. The located stamp passes its location and clip through, while the unlocated
 * stamp paints at the origin over the full bounds. paint uses the unlocated form as a tooltip,
 * unselected and disabled. The class holds no per-pattern state, so listen and unlisten do
 * nothing, and it accepts any color.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.view.sample.WellStampPainter;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;

/**
 * Pattern stamp that is used to display a color swatch
 * 
 *
 */
class ColorStamp implements PatternRenderer<java.awt.Color>
{
    
    /**
     * A single painter is shared by all instances and all calls.
     */
    private static final WellStampPainter PAINTER = new WellStampPainter();
    
    /**
     * Create
     */
    public ColorStamp()
    {
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void stamp(Graphics2D graphics, boolean selected,
        boolean enabled,
        java.awt.Color value, Dimension ppfBounds,
        StampType type, Shape ppfClip,
        Point loc)
    {
        PAINTER.paint(graphics, selected, enabled, value,
            loc.x, loc.y, ppfBounds.width, ppfBounds.height, true, ppfClip);
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public void stamp(Graphics2D graphics, boolean selected,
        boolean enabled, java.awt.Color value, Dimension ppfBounds, 
        StampType type)
    {
        PAINTER.paint(graphics, selected, enabled, value,
            0, 0, ppfBounds.width, ppfBounds.height, true);
    }
    
    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public Dimension getBounds(Graphics2D graphics,
        java.awt.Color value)
    {
        // Reports a 0 by 0 size. The stamp methods take their size from the ppfBounds passed to
        // them instead.
        return new Dimension();
    }

	@Override
	public void paint(Graphics2D graphics, Dimension size,
			java.awt.Color content) {
		this.stamp(graphics, false, false, content, size, StampType.Tooltip);
	}

	@Override
	public void listen(Pattern<java.awt.Color> pattern) {
		// do nothing!
	}

	@Override
	public void unlisten(Pattern<java.awt.Color> pattern) {
		// do nothing!
	}

	@Override
	public boolean shouldRender(java.awt.Color ch) {
		// we can always render the color
		return true;
	}
}
