/*
 * Interface a view implements so a report can export it. It exposes the view's type, the props it
 * shows, optional table hints and a plate renderer, its selectable states, and the default
 * settings for a report item.
 */
package com.norratro.pcr.project.report;

import java.util.Map;

import org.tornetro.collection.CList;
import org.tornetro.io.tables.TableExportHints;
import org.tornetro.properties.Prop;
import org.tornetro.view.JView;

/**
 * Extends JView with helper methods used when exporting it to a report.
 */
public interface ReportView<T> extends JView
{
	public static enum ReportViewType 
	{	
		TABLE, 
		GRAPH,
		PLATE;
	}
	
	public TableExportHints tableExportHints();
	
	public TableAsPlateRenderer plateRenderer();

	public Map<String, Prop<?>> propsBeingViewed();
	
	public JView getNormalView();
	
	public JView getSecondaryView();

	public Prop<CList<T>> states();
	
	public void setState(Object state);
	
	public ReportViewType getType();

	public ReportItemSettings getDefaultSettings(ReportItemID id);
}
