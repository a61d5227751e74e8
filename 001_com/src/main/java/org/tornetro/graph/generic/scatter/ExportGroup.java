/*
 * Holds the export settings, graph data source and view that the scatter exporters read together.
 * All three are fixed at construction, and ExportCSV reads the export field directly as well as
 * through the getters.
 */
package org.tornetro.graph.generic.scatter;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.view.impl.GraphExportSettings;

/**
 * Groups the export settings, data source and view used when
 * exporting a graph.
 *
 */
class ExportGroup<T extends Comparable<T>> extends BeanDefault {

	final GraphExportSettings export;
	final ScatterGraphDataSource<T> graph;
	final ScatterGraphView<T> view;
	
	ExportGroup(
			GraphExportSettings export,
			ScatterGraphDataSource<T> graph,
			ScatterGraphView<T> view) {
		this.export = export;
		this.graph = graph;
		this.view = view;
	}
	
	GraphExportSettings getExport() {
		return export;
	}
	
	ScatterGraphDataSource<T> getGraph() {
		return graph;
	}
	
	ScatterGraphView<T> getView() {
		return view;
	}
}
