package org.tornetro.graph.generic;

import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.generic.overlay.Overlay;
import org.tornetro.graph.generic.overlay.OverlayManager;
import org.tornetro.graph.input.Input;
import org.tornetro.graph.input.InputDelegator;

/**
 * {@link GraphSystem} of a graph component, over its {@link InputDelegator}
 * and {@link OverlayManager}
 * 
 * @param <T> type of the series ids of the graph
 */
public class InputOverlayHelp<T extends Comparable<T>> implements GraphSystem<T> {

	private final InputDelegator inputs;
	private final OverlayManager<T> overlays;

	public InputOverlayHelp(InputDelegator inputs, OverlayManager<T> overlays) {
		this.inputs = inputs;
		this.overlays = overlays;
	}

	/** @return the overlays of the graph */
	public OverlayManager<T> overlay() {
		return overlays;
	}

	@Override
	public void add(String name, Input input, Overlay<T> overlay) {
		inputs.add(name, input);
		overlays.add(overlay);
	}

	@Override
	public void addButton(String name, ButtonHandler handler, ButtonOverlay<T> overlay) {
		// This delegates so both overloads register the input and the mode the same way. Only the
		// overlay is added here.
		addButton(name, handler);
		overlays.add(overlay);
	}

	@Override
	public void addButton(String name, ButtonHandler handler) {
		inputs.add(name, handler);
		// The handler's model is registered as the mode under the same name, as well as the
		// handler itself as an input.
		inputs.addMode(name, handler.getModel());
	}

	@Override
	public void addInput(String name, Input input) {
		inputs.add(name, input);
	}

	@Override
	public void addOverlay(Overlay<T> overlay) {
		// This adds an overlay with no input, so nothing receives the mouse for it.
		overlays.add(overlay);
	}

	/** Stops the inputs and overlays */
	public void dispose() {
		inputs.dispose();
		// Inputs are disposed before overlays.
		overlays.dispose();
	}

}
