/*
 * Paints a well as a tinted oval over a square or shaped background, caching per-size masks so
 * each repaint only recolors pixels. checkBuffers runs first in every paint: when the size changes
 * it renders a white oval into target to record filled and outline alpha masks, then builds the
 * overlay and underlay images. paint fills the background, copies the filled mask with the well's
 * color into target and draws it faded unless focused. It adds the selected overlay when the well
 * is selected.
 */
package com.norratro.pcr.view.sample;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import org.tornetro.util.GeneralUtils;

public class WellStampPainter {
    
    /**
     * 30% source-over, used to fade wells that lack focus.
     */
    private static final AlphaComposite ALPHA_COMP =
        AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
    
    /** Thick stroke, for outlines of larger wells */
    private static final Stroke unselectedStroke =
        new BasicStroke(3);
    
    /** Thin stroke, for outlines of small wells and for filling */
    private static final Stroke selectedStroke =
        new BasicStroke(1);
    
    /**
     * Alpha masks in row-major order, with alpha kept in the top byte, for a filled oval and for
     * its outline at the current buffer size.
     */
    private int[] filledAlpha;
    private int[] unfilledAlpha;
    private int[] targetRGB;
    /**
     * Used first to capture the masks and then, in paint, as the recolored well image.
     */
    private BufferedImage target;
    private BufferedImage unselectedOverlay;
    private BufferedImage selectedOverlay;
    private BufferedImage underlay;
    
    /** Width of buffers */
    private int bufferWidth = -1;
    /** Height of buffers */
    private int bufferHeight = -1;

    /** Threshold for small mode */
    private static final int SMALL_WIDTH = 20;
        
    /**
     * Rebuilds every buffer only when the size differs from the cached one; the -1 start values
     * force a build on the first call. The size is stored last, after all buffers exist.
     */
    private void checkBuffers(int w, int h) {
        if (w != bufferWidth || h != bufferHeight) {
            
            // This render is just to get the alpha, so just use white
            target = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            
            Graphics2D targetG2 = target.createGraphics();
            targetG2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            
            clearBuffer(targetG2, w, h);
            
            rawPaint(targetG2, true, Color.WHITE, 0, 0, w, h);
            filledAlpha = alphaToArray(target);
            
            // Clears target between the two mask renders so the filled oval does not carry into
            // the outline mask.
            clearBuffer(targetG2, w, h);
            rawPaint(targetG2, false, Color.WHITE, 0, 0, w, h);
            unfilledAlpha = alphaToArray(target);
        
            targetRGB = new int[w * h];
            
            clearBuffer(targetG2, w, h);
            
            unselectedOverlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            selectedOverlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            renderOverlay(unselectedOverlay, w, h, false);
            renderOverlay(selectedOverlay, w, h, true);
            
            underlay = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            renderUnderlay(w, h);
            
            bufferWidth = w;
            bufferHeight = h;        
        }
    }
    
    /**
     * Shades a gradient oval darker at the top and lighter at the bottom. It then adds a white
     * tint over the upper half that fades out just below the middle, and an outline twice as dark
     * when highlighted (alpha 50 to 100 instead of 25 to 50).
     */
    private void renderOverlay(BufferedImage buffer, int w, int h, boolean highlighted) {
        Graphics2D g2 = buffer.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        
        Composite c = g2.getComposite();
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST, 1));
        g2.setColor(new Color(255, 255, 255, 0));
        g2.fill(new Rectangle(0, 0, w, h));
        g2.setComposite(c);
        
        int border = calculatePadding(w);
        int border_x2 = border * 2;

        // Shadow below
        g2.setPaint(new GradientPaint(0, h, new Color(255, 255, 255, 50), 0, 0, new Color(50, 50, 50, 50)));
        g2.fillOval(border, border, w - border_x2 + 1, h - border_x2 + 1);

        // Highlight above
        g2.setPaint(new GradientPaint(0, h / 2 - 1, new Color(255, 255, 255, 100), 0, h / 2 + 2, new Color(255, 255, 255, 0)));
        g2.fillOval(border, border, w - border_x2 + 1, h - border_x2 + 1);
        
        boolean small = w < SMALL_WIDTH;
        
        // Outline potentially highlighted        
        if (highlighted) {
            g2.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 50), 0, h, new Color(0, 0, 0, 100)));
        } else {
            g2.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, 25), 0, h, new Color(0, 0, 0, 50)));
        }        
        
        // Below 20 px the outline uses the 1 px stroke on the padded oval; otherwise it uses the 3
        // px stroke inset one more pixel, matching rawPaint's outline.
        if (small) {
            g2.setStroke(selectedStroke);
            g2.drawOval(border, border, w - border_x2, h - border_x2);
        } else {
            g2.setStroke(unselectedStroke);
            g2.drawOval(border + 1, border + 1, w - border_x2 - 2, h - border_x2 - 2);
        }

    }
    
    /**
     * Draws a semi-opaque black oval offset 2 px right and down from the filled oval.
     */
    private void renderUnderlay(int w, int h) {
        Graphics2D g2 = underlay.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int border = calculatePadding(w);
        int border_x2 = border * 2;
        g2.setPaint(new Color(0, 0, 0, 120));
        g2.fillOval(border + 2, border + 2, w - border_x2 + 1, h - border_x2 + 1);
    }
    
    /**
     * CLEAR makes every pixel fully transparent; the previous composite is restored afterwards.
     */
    private void clearBuffer(Graphics2D g, int w, int h) {
        Composite c = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.CLEAR, 0));
        g.fill(new Rectangle(0, 0, w, h));
        g.setComposite(c);
    }
    
    /**
     * Copies each pixel's alpha byte in row-major order with the color bits zeroed, e.g.
     * 0x80FFFFFF becomes 0x80000000.
     */
    private int[] alphaToArray(BufferedImage b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int[] rgb = new int[w * h];
        int index = 0;
        for (int i=0; i<h; i++) {
            for (int j=0; j<w; j++) {
                rgb[index] = b.getRGB(j, i) & 0xFF000000;
                index++;
            }
        }
        return rgb;
    }
    
    private void renderToBuffer(int w, int h, Color c, boolean filled,
            BufferedImage buffer) {
        renderToBuffer(w, h, c, filled ? filledAlpha : unfilledAlpha, buffer);
    }
    
    /**
     * Combines each mask alpha with the color's RGB, e.g. mask 0x80000000 and color 0x336699 give
     * 0x80336699. The arrays are addressed only through index, which runs from 0 to w*h-1 in
     * order, so rows line up with alphaToArray whatever the loop nesting.
     */
    private void renderToBuffer(int w, int h, Color c, int[] targetAlpha,
            BufferedImage buffer) {
        int rgb = c.getRGB() & 0x00FFFFFF;
        int index = 0;
        for (int i=0; i<w; i++) {
            for (int j=0; j<h; j++) {
                int alpha = targetAlpha[index]; // Already shifted up
                targetRGB[index] = alpha | rgb;
                index++;
            }
        }
        buffer.setRGB(0, 0, w, h, targetRGB, 0, w);
    }
   
    /**
     * Paints at position x, y, with given width and height
     *
     * @param g
     * @param selected
     * @param focus
     * @param c
     * @param x
     * @param y
     * @param w
     * @param h
     * @param target_if_null
     */
    public void paint(Graphics2D g, boolean selected, boolean focus, Color c,
            int x, int y, int w, int h, boolean target_if_null) {
        
        // Must come before renderToBuffer, which needs targetRGB and masks sized w by h.
        checkBuffers(w, h);
        
        Color background = Color.WHITE;

        // Render background first
        if (selected) {

            background = GeneralUtils.blendColors(background, Color.blue, 0.25);
        }

        g.setColor(background);
        g.fillRect(x, y, w, h);
        
        if (target_if_null) {
            renderToBuffer(w, h, c, true, target);

            Composite composite = g.getComposite();

            // Alpha down the well unless it has focus
            if (!focus) {
                // Without focus, both the colored well and the selection overlay are drawn at 30%
                // opacity; the saved composite is restored afterwards.
                g.setComposite(ALPHA_COMP);
            }
            g.drawImage(target, x, y, null);

            if (selected) {
                g.drawImage(selectedOverlay, x, y, null);
            }

            g.setComposite(composite);
        }

    }
    
    /**
     * Draws the oval in c, either filled one pixel wider than the padded box or as an outline. The
     * outline is 1 px below 20 px width, and 3 px inset by one pixel from 20 up. It is only called
     * with white, to build the masks.
     */
    private void rawPaint(Graphics2D g, boolean filled, Color c, int x, int y, int w, int h) {
        
        boolean small = w < SMALL_WIDTH;

        int border = calculatePadding(w);
        int border_x2 = border * 2;
        
        g.setColor(c);
        
        if (!filled) {
            if (small) {
                // Thinner outline for small
                g.setStroke(selectedStroke);
                g.drawOval(x + border, y + border, w - border_x2, h - border_x2);
            } else {
                // Thicker outline for large, inset by one pixel
                g.setStroke(unselectedStroke);
                g.drawOval(x + border + 1, y + border + 1, w - border_x2 - 2, h - border_x2 - 2);
            }
            
        } else {
            g.setStroke(selectedStroke);
            g.fillOval(x + border , y + border, w - border_x2 + 1, h - border_x2 + 1);
        }
    }

    /**
     * Takes w/5, clamps it to 1..4, then caps it at w/2-1. Examples: 32 gives 4, 12 gives 2, 8
     * gives 1, 3 gives 0.
     */
    private int calculatePadding(int w) {
        int border = w / 5;
        
        if (border > 4) {
            border = 4;
        }
        
        if (border < 1) {
            border = 1;
        }
        
        if (border > w/2 - 1) {
            border = w/2 - 1;
        }
        return border;
    }

    /**
     * Paints at position x, y, with given width and height, filling
     * the background within the given well shape
     *
     * @param g
     * @param selected
     * @param focus
     * @param c
     * @param x
     * @param y
     * @param w
     * @param h
     * @param target_if_null
     * @param wellShape
     */
    public void paint(Graphics2D g, boolean selected, boolean focus, Color c,
            int x, int y, int w, int h, boolean target_if_null,
            Shape wellShape) {
      
        checkBuffers(w, h);
        
        Color background = Color.WHITE;

        // Render background first
        if (selected) {

            background = GeneralUtils.blendColors(background, Color.blue, 0.25);
        }

        g.setColor(background);
        // Fills only the shape with the background, in g's coordinates, while the well images are
        // still drawn at x, y.
        g.fill(wellShape);
        
        if (target_if_null) {
            renderToBuffer(w, h, c, true, target);

            Composite composite = g.getComposite();

            // Alpha down the well unless it has focus
            if (!focus) {
                g.setComposite(ALPHA_COMP);
            }
            g.drawImage(target, x, y, null);

            if (selected) {
                g.drawImage(selectedOverlay, x, y, null);
            }

            g.setComposite(composite);
        }

    }
    
}
