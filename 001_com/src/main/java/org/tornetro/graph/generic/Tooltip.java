/*
 * Shows a delayed, fading tooltip for the hit a hit test reports under the pointer, drawn by a
 * DataAreaRenderer. moved() records the hit and schedules run() on a shared scheduler thread, and
 * run() sets display. Each paint then raises alpha while display holds, or lowers it while
 * redrawing the last shown hit once it does not. dirty asks the host to paint again until a fade
 * ends.
 */
package org.tornetro.graph.generic;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.tornetro.graph.HitTest;
import org.tornetro.graph.generic.overlay.Overlay;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class Tooltip<T> implements Overlay, Runnable
{
	final static float[] matrix = {
		0.111f, 0.111f, 0.111f, 
		0.111f, 0.111f, 0.111f, 
		0.111f, 0.111f, 0.111f, 
	};

	final static BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, matrix));

	private static final int POP_TIME = 750;

	/**
	 * One scheduler thread is shared by every Tooltip; the scheduled run() only sets flags.
	 */
	private static final ScheduledExecutorService tooltipScheduler = Executors.newSingleThreadScheduledExecutor();

	private volatile boolean dirty = false;

	private boolean display = false;

	private HitTest<T> current;

	private HitTest<T> fading;

	private Vec currentLoc;

	private Vec fadingLoc;

	private ScheduledFuture<?> schedule;

	private final DataAreaRenderer<T> tooltipSource;

	private float alpha = 0f;

	/**
	 * Time run() last showed a tooltip; clear() resets it to zero so the next hover waits the full
	 * POP_TIME.
	 */
	private long lastAction;

	protected DataAreaRenderer<T> getTooltipSource()
	{
		return tooltipSource;
	}

	public void paint(Graphics2D g, GraphSettings settings)
	{
		paint(g, settings.bounds());
	}

	public Tooltip(DataAreaRenderer<T> tooltipSource)
	{
		this.tooltipSource = tooltipSource;
	}
	
	public int priority() {
		return 100;
	}

	public void moved(HitTest<T> current, Vec currentLoc)
	{
		HitTest<T> old = this.current;
		this.current = current;
		// current must be non-null, since equals is called on it. Reporting the same hit again
		// returns early, which keeps currentLoc at the spot first hovered and leaves any pending
		// timer running.
		if(this.current.equals(old)) {
			return;
		}
		this.currentLoc = currentLoc;
		dirty = true;
		display = false;
		if(schedule != null && !schedule.isDone() && !schedule.isCancelled())
		{
			schedule.cancel(true);
		}
		if(this.current.hit())
		{
			long delay = POP_TIME;
			// If a tooltip appeared less than a second ago, the next one shows after 20 ms instead
			// of 750 ms.
			if(System.currentTimeMillis() - lastAction < 1000)
			{
				// Show fast repeat.
				delay = 20;
			}
			schedule = tooltipScheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
		}
	}

	public void clear()
	{
		lastAction = 0;
		display = false;
		dirty = true;
		current = HitTest.miss();
	}

	@Override
	public boolean dirty()
	{
		return dirty;
	}

	@Override
	public boolean export()
	{
		return false;
	}

	@Override
	public void paint(Graphics2D g, Rectangle rectangle)
	{
		// With nothing to show, the last drawn hit fades out at fadingLoc, which is already
		// rectangle-relative. From alpha 1 this takes six paints: 0.825 down to 0.125, then -0.05
		// clamped to 0.
		if(!display || current == null || !current.hit())
		{
			if(alpha <= 0f || fading == null || !fading.hit()) {
				dirty = false;
			} else {
				alpha -= 0.175f;
				if(alpha < 0f) {
					alpha = 0f;
				}
				paintTooltipAlpha(g, rectangle, fadingLoc, fading.value());
				dirty = alpha > 0f;
			}
			return;
		}

		// The renderer works in rectangle-relative coordinates, because paintTooltip translates
		// the graphics by the rectangle origin.
		Vec loc = Vecs.translate(currentLoc, -rectangle.x, -rectangle.y);

		if(alpha < 1f)
		{
			// Six paints reach full opacity: 0.175, 0.35, 0.525, 0.7, 0.875, then 1.05 clamped to
			// 1.
			alpha += .175f;
			if(alpha > 1f)
			{	
				alpha = 1f;
			}
		}
		paintTooltipAlpha(g, rectangle, loc, current.value());

		dirty = alpha < 1f;
		// Kept so a later fade-out can redraw this tooltip after current has changed.
		fading = current;
		fadingLoc = loc;
	}

	// paint a tooltip with a given alpha
	private void paintTooltipAlpha(Graphics2D g, Rectangle rectangle, Vec loc,
			T tooltip)
	{
		if(!tooltipSource.shouldRender(tooltip))
		{
			return;
		}
		// Restored in finally so overlays painted afterwards are not translucent.
		Composite composite = g.getComposite();
		try
		{
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
					alpha));
			paintTooltip(g, rectangle, loc, tooltip);
		}
		finally
		{
			g.setComposite(composite);
		}
	}

	private void paintTooltip(Graphics2D g, Rectangle rectangle, Vec loc, T tooltip)
	{
		if(!tooltipSource.shouldRender(tooltip))
		{
			return;
		}
		Rectangle bounds = tooltipSource.getBounds(g, rectangle, loc, tooltip);
		// Restored in finally so the translate below does not move later painting.
		AffineTransform t = (AffineTransform) g.getTransform().clone();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.translate(rectangle.getMinX(), rectangle.getMinY());

			tooltipSource.render(g, rectangle, bounds, tooltip);

		}
		finally
		{
			g.setTransform(t);
		}
	}

	@Override
	public void run()
	{
		// Runs on the scheduler thread; dirty is volatile so the painting thread sees the repaint
		// request.
		display = true;
		lastAction = System.currentTimeMillis();
		dirty = true;

	}
}
