package org.tornetro.graph.category;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.properties.Prop;

/**
 * A class wrapping everything needed for export.
 * This is just used to avoid a huge argument list
 *
 */
class CategoryExportGroup extends BeanDefault
{
	
	/** Export settings */
	public final GraphExportSettings export;
	
	/** {@link CategorySource} */
	public final Prop<CategorySource> graph;
	
	/** {@link CategoryGraphView} */
	public final CategoryGraphView view;
	
	/** {@link CategorySelect} */
	public final Prop<CategorySelect> sortBy;
	
	/** B {@link CategoryStyle} */
	public final CategoryStyle bStyle;
	
	/** A {@link CategoryStyle} */
	public final CategoryStyle aStyle;

	/**
	 * @param export export
	 * @param graph graph
	 * @param view view
	 * @param sortBy sort
	 * @param bStyle b
	 * @param aStyle a
	 */
	public CategoryExportGroup(GraphExportSettings export,
			Prop<CategorySource> graph, CategoryGraphView view,
			Prop<CategorySelect> sortBy, CategoryStyle bStyle,
			CategoryStyle aStyle)
	{
		// Fields are final and set once, so each group keeps the same settings, sources and styles
		// for its lifetime.
		super();
		// Just set
		this.export = export;
		// The graph and sort selection are props, so their current values are read when exporting,
		// not when the group is built.
		this.graph = graph;
		this.view = view;
		this.sortBy = sortBy;
		this.bStyle = bStyle;
		this.aStyle = aStyle;
	}

	public GraphExportSettings getExport()
	{
		return export;
	}

	public Prop<CategorySource> getGraph()
	{
		return graph;
	}

	public CategoryGraphView getView()
	{
		return view;
	}

	public Prop<CategorySelect> getSortBy()
	{
		return sortBy;
	}

	public CategoryStyle getBStyle()
	{
		return bStyle;
	}

	public CategoryStyle getAStyle()
	{
		return aStyle;
	}	
	
}
