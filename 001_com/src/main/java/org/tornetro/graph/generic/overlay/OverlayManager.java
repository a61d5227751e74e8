package org.tornetro.graph.generic.overlay;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collection;

import javax.swing.JComponent;

import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.input.Input;
import org.tornetro.graph.overlay.AbstractOverlayManager;

/**
 * Overlays of a graph component
 * 
 * @param <T> type of the series ids of the graph
 */
public class OverlayManager<T> extends AbstractOverlayManager<Overlay<T>> {

	/**
	 * @param component the graph component to repaint
	 * @param handlers the inputs of the graph, of which the placeable ones
	 *            are placed
	 */
	public OverlayManager(JComponent component, Collection<Input> handlers) {
		super(component, handlers);
	}

	@Override
	protected int priority(Overlay<T> overlay) {
		return overlay.priority();
	}

	@Override
	protected boolean dirty(Overlay<T> overlay) {
		return overlay.dirty();
	}

	@Override
	protected boolean export(Overlay<T> overlay) {
		return overlay.export();
	}

	@Override
	protected void paint(Overlay<T> overlay, Graphics2D g, Rectangle bounds) {
		overlay.paint(g, bounds);
	}

	/**
	 * Paints the overlays over a graph painted with the given settings
	 * 
	 * @param asExported true when painting an export: only the exported
	 *            overlays are painted
	 */
	public void paint(Graphics2D g, GraphSettings<T> settings, boolean asExported) {
		if (!asExported) {
			// Placeable inputs are placed only when painting on screen. An export leaves them
			// where the last screen paint put them.
			place(settings.bounds());
		}
		// When exporting, only overlays whose export() is true are painted. Each overlay is then
		// given the settings, not only the bounds.
		for (Overlay<T> o : toPaint(asExported)) {
			o.paint(g, settings);
		}
	}

}
