package org.tornetro.graph;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.box.BoxAction;
import org.tornetro.graph.box.BoxDirection;
import org.tornetro.graph.box.BoxHandler;
import org.tornetro.graph.box.BoxOverlay;
import org.tornetro.graph.box.BoxStatus;
import org.tornetro.graph.button.ButtonHandler;
import org.tornetro.graph.button.ButtonOverlay;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.view.Views;

/**
 * Actions common to the graphs: zoom
 */
public class GeneralGraphActions {

	/**
	 * @return action that zooms the graph to a box dragged in, and back out
	 *         for a box dragged the other way
	 */
	public static BoxAction zoom(final Prop<GraphSettings> graph) {
		return new BoxAction() {
			@Override
			public void act(Rectangle box, Rectangle2D pixelBox, BoxStatus status, int buttons, int modifiers) {
				// IN zooms to the box. OUT clears zoomed, so the axes leave the zoomed limits.
				// Other statuses do nothing.
				if (status == BoxStatus.IN) {
					// The box is in pixels of the graph, the same space that manualLimits takes.
					graph.get().manualLimits((int) box.getMinX(), (int) box.getMaxX(),
							(int) box.getMinY(), (int) box.getMaxY());
				} else if (status == BoxStatus.OUT) {
					graph.get().zoomed().set(false);
				}
			}
		};
	}

	/**
	 * Adds the zoom box and its button to a graph, and makes zoom the active
	 * input
	 */
	public static void enableZoom(Prop<GraphSettings> graph, GraphSystem system, BoxDirection direction) {
		BoxHandler boxHandler = new BoxHandler(zoom(graph), direction, 1);
		BoxOverlay box = new BoxOverlay(boxHandler, Color.PINK, 99);
		ButtonHandler buttonHandler = new ButtonHandler(1);
		ButtonOverlay button = new ButtonOverlay(buttonHandler, Views.getIconFactory()
				.getImage(IconFactory.IconSize.SMALL, "actions", "zoom-in"));
		// The shared name "zoom" ties the button to the input. Making it active lets the box
		// receive the mouse straight away.
		system.add("zoom", boxHandler, box);
		system.addButton("zoom", buttonHandler, button);
		graph.get().active().set("zoom");
	}
}
