package org.tornetro.graph.overlay;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.Collection;

import javax.swing.JComponent;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.input.Input;

/**
 * Overlays of a graph component
 */
public class OverlayManager extends AbstractOverlayManager<Overlay> {

	/**
	 * @param component the graph component to repaint
	 * @param handlers the inputs of the graph, of which the placeable ones
	 *            are placed
	 */
	public OverlayManager(JComponent component, Collection<Input> handlers) {
		// handlers may be null for a component without inputs.
		super(component, handlers);
	}

	@Override
	protected int priority(Overlay overlay) {
		return overlay.priority();
	}

	@Override
	protected boolean dirty(Overlay overlay) {
		return overlay.dirty();
	}

	@Override
	protected boolean export(Overlay overlay) {
		return overlay.export();
	}

	/**
	 * Used by the paint that has only the data area.
	 */
	@Override
	protected void paint(Overlay overlay, Graphics2D g, Rectangle bounds) {
		overlay.paint(g, bounds);
	}

	/**
	 * Paints the overlays over a graph painted with the given settings
	 * 
	 * @param asExported true when painting an export: only the exported
	 *            overlays are painted
	 */
	public void paint(Graphics2D g, GraphSettings settings, boolean asExported) {
		// Like the superclass paint, but each overlay is given the settings, and the buttons are
		// placed from the settings' bounds.
		if (!asExported) {
			place(settings.bounds());
		}
		for (Overlay o : toPaint(asExported)) {
			o.paint(g, settings);
		}
	}

}
