package org.tornetro.graph.generic;

import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.generic.overlay.Overlay;
import org.tornetro.graph.input.Input;

/**
 * A graph that takes inputs and overlays. An input named like a mode ("zoom",
 * "select", "threshold") receives the mouse only while the graph settings
 * make it the active one; an input whose name starts with '+' or '*', or that
 * is placeable (a button), always receives it.
 * 
 * @param <T> type of the series ids of the graph
 */
public interface GraphSystem<T extends Comparable<T>> {

	/**
	 * Adds an input and the overlay that shows it
	 */
	public void add(String name, Input input, Overlay<T> overlay);

	/**
	 * Adds a button that makes the input of the same name the active one,
	 * shown by its overlay
	 */
	public void addButton(String name, ButtonHandler handler, ButtonOverlay<T> overlay);

	/**
	 * Adds a button that makes the input of the same name the active one
	 */
	public void addButton(String name, ButtonHandler handler);

	/**
	 * This adds an input with no overlay. Its name decides when it receives the mouse.
	 */
	public void addInput(String name, Input input);

	/**
	 * This adds an overlay with no input.
	 */
	public void addOverlay(Overlay<T> overlay);

}
