/*
 * Bundles the export settings with the graph source, view, sort property and the two category
 * styles; these are the inputs CategoryGraphActions.paint needs to redraw the graph. enableSave
 * builds one and gives it to the save action. The fields are public and final, and each also has a
 * getter.
 */
package org.tornetro.graph.generic.category;

import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.properties.Prop;

class CategoryExportGroup<T extends Comparable<T>> extends BeanDefault {

	public final GraphExportSettings export;
	public final Prop<CategorySource<T>> 	graph;
	public final CategoryGraphView<T> view;
	public final Prop<CategorySelect> sortBy;
	public final CategoryStyle bStyle;
	public final CategoryStyle aStyle;
	
	public CategoryExportGroup(
			GraphExportSettings export, 
			Prop<CategorySource<T>> data, 
			CategoryGraphView<T> view,  
			Prop<CategorySelect> sortBy,
			CategoryStyle bStyle,
			CategoryStyle aStyle
			) 
	{
		this.export = export;
		this.graph = data;
		this.view = view;
		this.sortBy = sortBy;
		this.bStyle = bStyle;
		this.aStyle = aStyle;
	}
	
	public GraphExportSettings getExport() {
		return export;
	}

	public Prop<CategorySource<T>> getGraph() {
		return graph;
	}


	public CategoryGraphView<T> getView() {
		return view;
	}

	public Prop<CategorySelect> getSortBy() {
		return sortBy;
	}

	public CategoryStyle getBStyle() {
		return bStyle;
	}

	public CategoryStyle getAStyle() {
		return aStyle;
	}
}
