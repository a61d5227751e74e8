/*
 * Routes each registration to one of two helpers: inputs go to the InputDelegator under their
 * name, and overlays go to the OverlayManager. The combined methods pair an input with the overlay
 * that shows it. Buttons are registered twice under one name, once as an input and once, through
 * their model, as a mode. Calling dispose stops both helpers together.
 */
package org.tornetro.graph;

import org.tornetro.graph.button.ButtonHandler;
import org.tornetro.graph.button.ButtonOverlay;
import org.tornetro.graph.input.Input;
import org.tornetro.graph.input.InputDelegator;
import org.tornetro.graph.overlay.Overlay;
import org.tornetro.graph.overlay.OverlayManager;

/**
 * {@link GraphSystem} of a graph component, over its {@link InputDelegator}
 * and {@link OverlayManager}
 */
public class InputOverlayHelp implements GraphSystem {

	private final InputDelegator inputs;
	private final OverlayManager overlays;

	public InputOverlayHelp(InputDelegator inputs, OverlayManager overlays) {
		this.inputs = inputs;
		this.overlays = overlays;
	}

	/** @return the overlays of the graph */
	public OverlayManager overlay() {
		return overlays;
	}

	@Override
	public void add(String name, Input input, Overlay overlay) {
		inputs.add(name, input);
		overlays.add(overlay);
	}

	@Override
	public void addButton(String name, ButtonHandler handler, ButtonOverlay overlay) {
		// The overlay overload reuses the plain one, so a button is registered identically whether
		// or not it has an overlay.
		addButton(name, handler);
		overlays.add(overlay);
	}

	@Override
	public void addButton(String name, ButtonHandler handler) {
		inputs.add(name, handler);
		// The handler's model is added as a mode under the same name as the handler.
		inputs.addMode(name, handler.getModel());
	}

	@Override
	public void addInput(String name, Input input) {
		inputs.add(name, input);
	}

	@Override
	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}

	/** Stops the inputs and overlays */
	public void dispose() {
		inputs.dispose();
		overlays.dispose();
	}

}
