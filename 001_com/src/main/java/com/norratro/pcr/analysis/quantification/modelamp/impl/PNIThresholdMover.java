/*
 * Draws a PNIThreshold as shaded regions on a graph overlay and copies its coordinates. paint maps
 * each corner coordinate to pixels, clips it to the plot bounds and fills rectangles: a positive
 * region, plus an indeterminate band when the flag is set. The threshold cannot be moved on the
 * graph, because clicks never select it and presses never start a drag. Both copy methods wrap
 * their property writes in Props.acquire/release.
 */
package com.norratro.pcr.analysis.quantification.modelamp.impl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.generic.overlay.movable.Mover;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class PNIThresholdMover
        implements
        Mover<PNIThreshold, Integer>
{
    /**
     * Both fills are translucent (alpha 55 and 35), so the curves underneath stay visible.
     */
    private static final Paint POSITIVE_FILL = new Color(244, 59, 59, 55);
    private static final Paint INDETERMINATE_FILL = new Color(40, 136, 255, 35);

    /**
     * Clamps val into [min, max]; for example clip(120, 0, 100) is 100. If min exceeds max, the
     * result is min.
     */
    public static double clip(double val, double min, double max)
    {
        return Math.max(Math.min(val, max), min);
    }

    public static void fillRect(Graphics2D g2, double x, double y, double width, double height)
    {
        g2.fill(new Rectangle2D.Double(x, y, width, height));
    }
    
    public void paint(
            PNIThreshold model,
            DataSpaceTransform transform,
            Graphics2D g,
            Rectangle bounds,
            boolean modelSelected,
            boolean isHover)
    {
        // Drawing goes through a copy of the graphics context, so the antialiasing hint set next
        // does not reach the caller. The copy is disposed at the end.
        Graphics2D grid = (Graphics2D) g.create();
        grid.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Each coordinate is mapped through the transform on its own, with the other axis set to
        // 0, so only the x or y part of each result is used.
        double x = transform.dataToPixel(Vecs.xy(model.x().get(), 0.0)).x();
        double y = transform.dataToPixel(Vecs.xy(0.0, model.y().get())).y();
        double xp = transform.dataToPixel(Vecs.xy(model.xp().get(), 0.0)).x();
        double yp = transform.dataToPixel(Vecs.xy(0.0, model.yp().get())).y();
        
        double minX = bounds.getMinX();
        double maxX = bounds.getMaxX();
        double minY = bounds.getMinY();
        double maxY = bounds.getMaxY();
        
        // Fill the positive region beyond (xp, yp)
        grid.setPaint(POSITIVE_FILL);
        
        // Clipping keeps off-screen thresholds inside the bounds: a corner beyond maxX gives a
        // zero-width fill instead of a rectangle reaching off the plot.
        double xpClip = clip(xp, minX, maxX);
        double ypClip = clip(yp, minY, maxY);
        // Covers from xp to the right edge and from the top of the bounds (minY) down to yp. With
        // bounds 0..100 on both axes and xp=60, yp=30 in pixels, the rectangle is x 60, y 0, width
        // 40, height 30.
        fillRect(grid, xpClip, minY, maxX - xpClip, ypClip - minY);

        if (model.indeterminate.get())
        {
            // Fill the band between (x, y) and (xp, yp)
            grid.setPaint(INDETERMINATE_FILL);
            double xClip = clip(x, minX, maxX);
            double yClip = clip(y, minY, maxY);

            // Together these two rectangles form an L-shaped band around the positive region.
            // Continuing the example with x=40, y=50: the first is x 40, y 30, width 60, height 20
            // (below the positive region), and the second is x 40, y 0, width 20, height 30 (to
            // its left).
            fillRect(grid, Math.min(xpClip, xClip), Math.min(ypClip, yClip),
                    maxX - Math.min(xpClip, xClip), Math.abs(ypClip - yClip));

            fillRect(grid, Math.min(xpClip, xClip), minY,
                Math.abs(xpClip - xClip), Math.min(ypClip, yClip) - minY);
        }

        grid.dispose();
    }

    public boolean clickWillSelect(PNIThreshold model, DataSpaceTransform transform, int dx, int dy, Vec pixelLoc)
    {
        return false;
    }

    public Integer pressWillStartDrag(PNIThreshold model, DataSpaceTransform transform, int dx, int dy, Vec pixelLoc)
    {
        return null;
    }

    public void dragPartTo(PNIThreshold model, Integer number, DataSpaceTransform transform, int dx, int dy,
            Vec pixelLoc)
    {

    }

    /**
     * Copies the four corner coordinates into an existing model. A set rejected with
     * InvalidValueException ends the copy early, and release still runs in finally.
     */
    public void copy(PNIThreshold model, PNIThreshold copyModel)
    {
        Props.acquire();
        try
        {
            copyModel.x().set(model.x().get());
            copyModel.y().set(model.y().get());
            
            copyModel.xp().set(model.xp().get());
            copyModel.yp().set(model.yp().get());
            
        }
        catch (InvalidValueException e)
        {
        }
        finally
        {
            Props.release();
        }
    }

    /**
     * The new model starts from the default constructor, so its indeterminate flag is the default
     * true. Its coordinates and name are taken from the source.
     */
    public PNIThreshold copy(PNIThreshold model)
    {
        PNIThreshold copyModel = new PNIThreshold();

        Props.acquire();
        try
        {
            copyModel.x().set(model.x().get());
            copyModel.y().set(model.y().get());
            
            copyModel.xp().set(model.xp().get());
            copyModel.yp().set(model.yp().get());
            
            copyModel.name().set(model.name().get());
        }
        catch (InvalidValueException e)
        {
        }
        finally
        {
            Props.release();
        }

        return copyModel;
    }

    /**
     * Every position is accepted, so the string below is never needed for a rejected position.
     */
    public boolean checkBounds(PNIThreshold model, DataSpaceTransform transform, Rectangle bounds, int partIndex,
            boolean isDrag)
    {
        return true;
    }

    public String outsideBoundsString(PNIThreshold model)
    {
        return "";
    }
}
