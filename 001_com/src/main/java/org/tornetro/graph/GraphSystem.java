package org.tornetro.graph;

import org.tornetro.graph.button.ButtonHandler;
import org.tornetro.graph.button.ButtonOverlay;
import org.tornetro.graph.input.Input;
import org.tornetro.graph.overlay.Overlay;

/**
 * A graph that takes inputs and overlays. An input named like a mode ("zoom",
 * "select", "threshold") receives the mouse only while the graph settings
 * make it the active one; an input whose name starts with '+' or '*', or that
 * is placeable (a button), always receives it.
 */
public interface GraphSystem {

	/**
	 * Adds an input and the overlay that shows it
	 */
	public void add(String name, Input input, Overlay overlay);

	/**
	 * Adds a button that makes the input of the same name the active one,
	 * shown by its overlay
	 */
	public void addButton(String name, ButtonHandler handler, ButtonOverlay overlay);

	/**
	 * Adds a button that makes the input of the same name the active one
	 */
	public void addButton(String name, ButtonHandler handler);

	/**
	 * The name decides when the input gets the mouse: a mode name gets it only while active, and a
	 * name starting with '+' or '*' always gets it.
	 */
	public void addInput(String name, Input input);

	public void addOverlay(Overlay overlay);

}
