package org.tornetro.graph.overlay.movable;

import java.awt.Graphics2D;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.overlay.Overlay;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;

/**
 * Input and overlay that shows the objects (thresholds) of a list on a graph
 * and moves them with the mouse (see {@link AbstractMoverEditor})
 */
public class MoverEditor extends AbstractMoverEditor implements Overlay {

	/**
	 * @param settings settings of the graph
	 * @param list the objects, and the index of the selected one
	 * @param name name under which the editor is added to the graph
	 */
	public MoverEditor(Prop<GraphSettings> settings, ListAndSelectionAndValueReference<?> list, String name) {
		// Shown objects can be dragged by default.
		this(settings, list, name, true);
	}

	/**
	 * @param settings settings of the graph
	 * @param list the objects, and the index of the selected one
	 * @param name name under which the editor is added to the graph
	 * @param editable false to only show and select the objects
	 */
	public MoverEditor(Prop<GraphSettings> settings, ListAndSelectionAndValueReference<?> list, String name,
			boolean editable) {
		super(settings, list, name, editable);
	}

	/**
	 * As an overlay, paints the objects inside the data area that the graph settings give.
	 */
	@Override
	public void paint(Graphics2D g, GraphSettings settings) {
		// Passing settings.bounds() limits drawing and hit areas to the data area, not the whole
		// component.
		paint(g, settings.bounds(), settings);
	}

}
