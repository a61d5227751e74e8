/*
 * Wires box-drag zooming into a graph system. enableZoom builds a box handler driven by the zoom
 * action, a pink box overlay and a zoom-in button. It registers them under the mode name "zoom"
 * and makes that mode active.
 */
package org.tornetro.graph.generic;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.generic.box.BoxAction;
import org.tornetro.graph.generic.box.BoxDirection;
import org.tornetro.graph.generic.box.BoxHandler;
import org.tornetro.graph.generic.box.BoxOverlay;
import org.tornetro.graph.generic.box.BoxStatus;
import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.view.Views;

public class GeneralGraphActions {

	public static <T extends Comparable<T>> BoxAction zoom(
			final Prop<GraphSettings<T>> graph) {
		return new BoxAction() {

			public void act(Rectangle pixelArea, Rectangle2D dataArea,
					BoxStatus status, int n, int states) {
				// Only IN and OUT act: IN fixes manual limits from the dragged pixel rectangle as
				// min x, max x, min y, max y, and OUT turns zooming off. The data-space rectangle
				// and the two counts are not used.
				if (status == BoxStatus.IN) {
					graph
							.get()
							.manualLimits((int) pixelArea.getMinX(),
									(int) pixelArea.getMaxX(),
									(int) pixelArea.getMinY(),
									(int) pixelArea.getMaxY());
				} else if (status == BoxStatus.OUT) {
					graph.get().zoomed().set(false);
				}
			}
		};
	}

	public static <T extends Comparable<T>> void enableZoom(
			Prop<GraphSettings<T>> graph, GraphSystem<T> system,
			BoxDirection direction) {
		BoxHandler boxHandler = new BoxHandler(zoom(graph),
				direction, 1);
		BoxOverlay box = new BoxOverlay(boxHandler,
				Color.PINK, 99);
		ButtonHandler buttonHandler = new ButtonHandler(1);
		ButtonOverlay button = new ButtonOverlay(buttonHandler, Views
				.getIconFactory()
				.getImage(IconFactory.IconSize.SMALL, "actions", "zoom-in"));
		system.add("zoom", boxHandler, box);
		system.addButton("zoom", buttonHandler, button);
		// Zoom becomes the active mode as soon as it is enabled.
		graph.get().active().set("zoom");
	}
}
