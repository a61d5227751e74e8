package com.norratro.pcr.view.analysis.quantification;

import java.util.List;

import javax.swing.JComponent;

import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;

/**
 * Standard PCR view with secondary graph view
 */
public class QuantGraphView extends CompositeView<JComponent> {

	/**
	 * Graph is null when the view is built with no graph view, as FlexibleQuantGraphView does,
	 * which overrides the getters.
	 */
	private JView graph;
	private JView secondary;
	
	/**
	 * Construct with a graph view and no secondary view
	 * @param views
	 * @param title
	 * @param opaque
	 * @param graph
	 */
	public QuantGraphView(List<? extends View> views, JComponent title, boolean opaque, JView graph) {
		// A view with only a primary graph; getSecondaryView returns null until setSecondaryView
		// is called.
		super(views, title, opaque);
		this.graph = graph;
		secondary = null;
	}
	
	/**
	 * Constructor including secondary graph
	 * @param views 
	 * @param title 
	 * @param opaque 
	 * @param graph 
	 * @param secondary 
	 */
	public QuantGraphView
	(
		List<? extends View> views, JComponent title, boolean opaque, 
		JView graph, JView secondary
	) {
		super(views, title, opaque);
		this.graph = graph;
		this.secondary = secondary;
	}

	/**
	 * Get graph view
	 * @return graph view
	 */
	public JView getGraph() {
		return graph;
	}
	
	/**
	 * Get secondary graph view
	 * @return secondary graph view
	 */
	public JView getSecondaryView() {
		return secondary;
	}

	/**
	 * Set secondary graph view
	 * @param view
	 */
	public void setSecondaryView(JView view) {
		this.secondary = view;
	}
}
