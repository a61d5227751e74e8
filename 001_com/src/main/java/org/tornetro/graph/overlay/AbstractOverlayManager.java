package org.tornetro.graph.overlay;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.Timer;

import org.tornetro.graph.input.Input;

/**
 * Keeps the overlays of a graph component of either graph tree: paints them
 * in order of priority, places the placeable inputs (buttons) in the top
 * right corner of the data area, and repaints the component while an overlay
 * is dirty.
 * 
 * @param <O> type of the overlays
 */
public abstract class AbstractOverlayManager<O> implements Iterable<O> {

	/** Size of a placed button, in pixels */
	private static final int BUTTON_SIZE = 16;
	/** Gap around a placed button, in pixels */
	private static final int BUTTON_GAP = 6;
	/** Period of the check for dirty overlays, in milliseconds */
	private static final int REPAINT_PERIOD = 40;

	/**
	 * Copy-on-write, so the timer and painting can iterate while overlays are added.
	 */
	private final List<O> overlays = new CopyOnWriteArrayList<O>();
	private final Collection<Input> handlers;
	private final Timer timer;
	private boolean disposed;

	/**
	 * @param component the graph component to repaint
	 * @param handlers the inputs of the graph, of which the placeable ones
	 *            are placed; null for a component without inputs
	 */
	protected AbstractOverlayManager(final JComponent component, Collection<Input> handlers) {
		// With no inputs, nothing is placed.
		this.handlers = handlers == null ? Collections.<Input>emptyList() : handlers;
		// A Swing timer fires on the event dispatch thread, so dirty() and repaint run there.
		timer = new Timer(REPAINT_PERIOD, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				for (O o : overlays) {
					if (dirty(o)) {
						component.repaint();
						// One repaint paints all the overlays, so the first dirty one is enough.
						return;
					}
				}
			}
		});
		// It runs only while the component is displayable: Swing holds a running timer, and so
		// would keep the component, and the graph it shows, once the component is gone
		component.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// disposed keeps a later hierarchy change from starting the timer again after
				// dispose.
				if (!disposed && component.isDisplayable()) {
					timer.start();
				} else {
					timer.stop();
				}
			}
		});
		// The listener fires only on later changes, so a component that is already displayable
		// starts the timer here.
		if (component.isDisplayable()) {
			timer.start();
		}
	}

	protected abstract int priority(O overlay);

	protected abstract boolean dirty(O overlay);

	protected abstract boolean export(O overlay);

	protected abstract void paint(O overlay, Graphics2D g, Rectangle bounds);

	/**
	 * Adds an overlay, keeping the overlays in order of priority
	 */
	public void add(O overlay) {
		// Synchronized so that two adds at the same time do not drop an overlay.
		synchronized (overlays) {
			List<O> sorted = new ArrayList<O>(overlays);
			sorted.add(overlay);
			// Collections.sort is stable: overlays of equal priority stay in the order they were
			// added.
			Collections.sort(sorted, new Comparator<O>() {
				@Override
				public int compare(O a, O b) {
					return Integer.compare(priority(a), priority(b));
				}
			});
			overlays.clear();
			overlays.addAll(sorted);
		}
	}

	@Override
	public Iterator<O> iterator() {
		// Read-only, and the copy-on-write iterator walks a snapshot.
		return Collections.unmodifiableList(overlays).iterator();
	}

	/**
	 * @param asExported true to paint only the overlays that are exported
	 * @return the overlays to paint, in order of priority
	 */
	protected List<O> toPaint(boolean asExported) {
		List<O> result = new ArrayList<O>();
		for (O o : overlays) {
			if (!asExported || export(o)) {
				result.add(o);
			}
		}
		return result;
	}

	/**
	 * Places the placeable inputs from right to left along the top of the
	 * data area, in order of their place priority
	 */
	protected void place(Rectangle bounds) {
		List<Input> placeable = new ArrayList<Input>();
		for (Input i : handlers) {
			if (i.placeable()) {
				placeable.add(i);
			}
		}
		Collections.sort(placeable, new Comparator<Input>() {
			@Override
			public int compare(Input a, Input b) {
				return Integer.compare(a.placePriority(), b.placePriority());
			}
		});
		// Buttons run right to left. With a right edge at 400, the first button takes x 378 to 394
		// and the second 356 to 372, each 6 below the top.
		int x = (int) bounds.getMaxX();
		for (Input i : placeable) {
			x -= BUTTON_GAP + BUTTON_SIZE;
			i.place(new Rectangle(x, bounds.y + BUTTON_GAP, BUTTON_SIZE, BUTTON_SIZE));
		}
	}

	/**
	 * Paints the overlays over the given data area
	 * 
	 * @param asExported true when painting an export: only the exported
	 *            overlays are painted
	 */
	public void paint(Graphics2D g, Rectangle bounds, boolean asExported) {
		// An export places no buttons, so their places from the screen are left as they are.
		if (!asExported) {
			place(bounds);
		}
		for (O o : toPaint(asExported)) {
			paint(o, g, bounds);
		}
	}

	/**
	 * Stops repainting
	 */
	public void dispose() {
		// Set before stopping, so the hierarchy listener will not start the timer again.
		disposed = true;
		timer.stop();
	}

}
