/*
 * Draws the BoxHandler's current rectangle as a translucent filled and outlined box, then fades it
 * after the drag ends. Each paint reads the handler's status. IN draws at fixed opacity, OUT draws
 * nothing, and otherwise the remaining opacity drops by decay each paint until zero. dirty reports
 * whether more paints are needed, so repainting continues while the fade runs.
 */
package org.tornetro.graph.box;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.overlay.Overlay;

/**
 * Overlay which shows a box on a chart.
 * 
 * <p>
 * Updating area is handled by {@link BoxHandler} instances.
 */
public class BoxOverlay implements Overlay
{
    
    private static final ColorSpace CS = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    
    private static final BasicStroke SINGLE = new BasicStroke(1.0f);
    
    private final BoxHandler input;
    
    // RGB overall
    private final float[] border = new float[3];
    
    // RGB overall
    private final float[] fill = new float[3];
    
    /**
     * Opacity of the last drawn box; set to 0.7 while IN, then lowered by decay on each later
     * paint.
     */
    private float alpha = 0.0f;
    
    private float decay = 0.08f;
    
    // True if the box is still fading away, but requiring
    // further paints
    private boolean dirty = false;
    
    private final int priority;
    
    public BoxOverlay(BoxHandler input) {
        // Defaults to a dark grey fill, a blue-grey border and priority 90.
        this(input, new Color(0.2f, 0.2f, 0.2f), new Color(0.5f, 0.5f, 0.7f), 90);
    }
    
    public BoxOverlay(BoxHandler input, Color fill) {
        this(input, fill, new Color(0.5f, 0.5f, 0.7f), 90);
    }
    
    public BoxOverlay(BoxHandler input, Color fill, int priority) {
        this(input, fill, new Color(0.5f, 0.5f, 0.7f), priority);
    }
    
    public BoxOverlay(BoxHandler input, Color fill, Color border, int priority) {
        this.input = input;
        setFill(fill);
        setBorder(border);
        this.priority = priority;
    }

    @Override
    public int priority()
    {
        return priority;
    }
    
    public void setBorder(Color color) {
        // Copies only the sRGB components into the reused three-element array, so the colour's own
        // alpha is dropped in favour of the fading alpha.
        color.getRGBColorComponents(border);
    }
    
    public void setFill(Color color) {
        color.getRGBColorComponents(fill);
    }

    @Override
    public void paint(Graphics2D g, Rectangle bounds)
    {
        // While OUT, alpha and dirty stay as they are, so a box drawn earlier in the same drag
        // resumes fading once status returns to NOTHING.
        if (input.status() == BoxStatus.IN) {
            alpha = 0.7f;
            drawBox(g, bounds);
            dirty = true;
        } else if (input.status() == BoxStatus.OUT) {
            // Draw nothing
        } else if (alpha > 0) {
            // Starting at 0.7, eight steps of 0.08 leave about 0.06 and the ninth goes negative,
            // so a fade lasts nine paints.
            alpha -= decay;
            if (alpha < 0.0f) {
                alpha = 0.0f;
                dirty = false;
            }
            drawBox(g, bounds);
        }
    }
    
    private void drawBox(Graphics2D g, Rectangle bounds) {
        
        // clip builds a new Rectangle, so the handler's live box is never edited here.
        Rectangle box = clip(input.box(), bounds);
        
        // Draw fill first, then border
        g.setColor(new Color(CS, fill, alpha));
        g.fill(box);
        g.setColor(new Color(CS, border, alpha));
        g.setStroke(SINGLE);
        g.draw(box);
    }
    
    private Rectangle clip(Rectangle box, Rectangle bounds) {
        
        // -1 sentinels from a single-axis handler stretch across bounds, inset by one pixel:
        // bounds (0,0,400,300) and box (-1,50,-1,80) give (1,50,399,80).
        int x = box.x == -1 ? (int)bounds.getMinX() + 1 : box.x;
        int y = box.y == -1 ? (int)bounds.getMinY() + 1 : box.y;
        int width = box.width == -1 ? (int)bounds.getWidth() - 1 : box.width;
        int height = box.height == -1 ? (int)bounds.getHeight() - 1 : box.height;
        
        return new Rectangle(x, y, width, height);
    }

    @Override
    public boolean dirty()
    {
        // Also true during any active drag, so repainting continues even while OUT draws nothing.
        return dirty || input.status() != BoxStatus.NOTHING;
    }

    @Override
    public boolean export()
    {
        // Disabled
        return false;
    }

    @Override
    public void paint(Graphics2D g, GraphSettings settings)
    {
        paint(g, settings.bounds());
    }

}
