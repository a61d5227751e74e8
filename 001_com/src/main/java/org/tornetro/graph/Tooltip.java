/*
 * Shows a hover tooltip as a graph overlay that fades in and out. moved records the latest hit.
 * When the hit changes to a hit, it schedules run on a shared scheduler, and run turns display on.
 * Each paint then moves alpha 0.175 toward 1 while shown, or toward 0 for the last shown hit once
 * hidden. The overlay stays dirty until the fade finishes, so repeated repaints drive the
 * animation. Drawing is delegated to the DataAreaRenderer given at construction.
 */
package org.tornetro.graph;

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

import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.overlay.Overlay;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Tooltip, activated in response to hits
 * 
 * @param <T>
 */
public class Tooltip<T> implements Overlay, Runnable {

	/** Time to pop the tooltip up */
	private static final int POP_TIME = 750;

	static final float[] matrix = { 0.111f, 0.111f, 0.111f, 0.111f, 0.111f, 0.111f, 0.111f,
			0.111f, 0.111f, };
	static final BufferedImageOp op = new ConvolveOp(new Kernel(3, 3, matrix));

	/**
	 * Single thread shared by every tooltip; it runs pending pop-ups one at a time.
	 */
	private static final ScheduledExecutorService tooltipScheduler = Executors
			.newSingleThreadScheduledExecutor();

	/**
	 * Volatile because run writes it on the scheduler thread while painting reads it.
	 */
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
	 * Time of the last pop-up. A new hit within 1000 ms of it pops up after 20 ms instead of
	 * POP_TIME. clear resets it to 0.
	 */
	private long lastAction;

	protected DataAreaRenderer<T> getTooltipSource() {
		return tooltipSource;
	}

	@Override
	public void paint(Graphics2D g, GraphSettings s) {
		paint(g, s.bounds());
	}

	/**
	 * @param tooltipSource
	 */
	public Tooltip(DataAreaRenderer<T> tooltipSource) {
		this.tooltipSource = tooltipSource;
	}

	@Override
	public int priority() {
		return 100;
	}

	/**
	 * State will be updated to reflect move
	 * 
	 * @param hit
	 * @param point
	 */
	public void moved(HitTest<T> hit, Vec point) {
		HitTest<T> old = this.current;
		this.current = hit;
		// current must be non-null here, while old may be null on the first move. An equal hit
		// returns early, so the tooltip stays anchored at the point where it was first reached.
		if (current.equals(old)) {
			return; // no need to update, considered the same
		}
		this.currentLoc = point;
		dirty = true;
		// Any shown tooltip hides and starts fading before the new pop-up is scheduled. A pending
		// pop-up is cancelled so an earlier hit cannot appear late.
		display = false;
		if (schedule != null && !schedule.isDone() && !schedule.isCancelled()) {
			schedule.cancel(true);
		}
		if (this.current.hit()) {
			long time = System.currentTimeMillis();
			long delay;
			// Example: a pop-up 400 ms ago gives a 20 ms delay; a pop-up 5 s ago gives 750 ms.
			if (time - lastAction < 1000) {
				delay = 20;
			} else {
				delay = POP_TIME;
			}
			schedule = tooltipScheduler.schedule(this, delay, TimeUnit.MILLISECONDS);
		}
	}

	/** Clear state */
	public void clear() {
		lastAction = 0;
		this.display = false;
		dirty = true;
		// Setting the hit to a miss makes the next paint take the fade-out branch for the last
		// shown hit.
		current = HitTest.miss();
	}

	@Override
	public boolean dirty() {
		return dirty;
	}

	@Override
	public boolean export() {
		return false;
	}

	@Override
	public void paint(Graphics2D g, Rectangle dataArea) {
		if (display && current != null && current.hit()) {
			// The hover point is moved into data-area coordinates, which paintTooltip later
			// offsets back by the area's origin.
			Vec p = Vecs.translate(currentLoc, -dataArea.x, -dataArea.y);
			if (alpha < 1.0f) {
				// Starting from 0, six paints reach full opacity: 0.175 * 6 = 1.05, clamped to 1.
				alpha += 0.175f;
				if (alpha > 1f) {
					alpha = 1f;
				}
			}
			paintTooltipAlpha(g, dataArea, p, current.value());
			dirty = alpha < 1f;
			// The shown hit and location are kept so the tooltip can fade out in place after the
			// hit changes or clears.
			fading = current;
			fadingLoc = p;
		} else if (alpha > 0f && fading != null && fading.hit()) {
			alpha -= 0.175f;
			if (alpha < 0f) {
				alpha = 0f;
			}
			paintTooltipAlpha(g, dataArea, fadingLoc, fading.value());
			dirty = alpha > 0f;
		} else {
			dirty = false;
		}
	}

	/**
	 * Paint tooltip with the current alpha
	 * 
	 * @param g
	 * @param p
	 */
	private void paintTooltipAlpha(Graphics2D g, Rectangle bounds, Vec p, T value) {
		// The original composite is restored in finally, so a failing renderer doesn't leave the
		// graphics translucent.
		if (tooltipSource.shouldRender(value)) {
			Composite oc = g.getComposite();
			try {
				Composite c = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
				g.setComposite(c);
				paintTooltip(g, bounds, p, value);
			} finally {
				g.setComposite(oc);
			}
		}
	}

	/**
	 * Paint tooltip with full alpha
	 * 
	 * @param g
	 * @param p
	 */
	private void paintTooltip(Graphics2D g, Rectangle dataArea, Vec p, T value) {
		if (tooltipSource.shouldRender(value)) {
			Rectangle bounds = tooltipSource.getBounds(g, dataArea, p, value);
			// The transform is restored in finally. The antialiasing hint set here is not
			// restored.
			AffineTransform oT = (AffineTransform) g.getTransform().clone();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.translate(dataArea.getMinX(), dataArea.getMinY());
				tooltipSource.render(g, dataArea, bounds, value);

			} finally {
				g.setTransform(oT);
			}
		}
	}

	@Override
	public void run() {
		display = true;
		lastAction = System.currentTimeMillis();
		dirty = true;
	}
}
