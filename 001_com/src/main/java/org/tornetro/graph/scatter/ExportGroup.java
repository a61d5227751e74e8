/*
 * Bundles the export settings, graph data source and view that the ExportCSV, ExportPDF, ExportPNG
 * and ExportSVG savers receive for save. ExportCSV reads export directly, while the others use the
 * getters.
 */
package org.tornetro.graph.scatter;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.view.impl.GraphExportSettings;

class ExportGroup extends BeanDefault
{
	final GraphExportSettings export;
	
	final ScatterGraphDataSource graph;
	
	final ScatterGraphView view;
	
	ExportGroup(final GraphExportSettings export, final ScatterGraphDataSource graph, final ScatterGraphView view)
	{
		this.export = export;
		this.graph = graph;
		this.view = view;
	}

	GraphExportSettings getExport()
	{
		return export;
	}

	ScatterGraphDataSource getGraph()
	{
		return graph;
	}

	ScatterGraphView getView()
	{
		return view;
	}
}
