package com.norratro.pcr.project.report;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Set;

import javax.swing.Icon;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.scatter.ScatterGraphLegend;
import org.tornetro.graph.scatter.ScatterGraphView;

/**
 * The class returns common Legend for two kinds of graph.
 * Generic scatter graph view and simple scatter graph view.
 */
public class ReportSaverLegendTools implements Icon
{
	/**
	 * Receives only the data series added through the simple scatter view overload of addData.
	 */
	private ScatterGraphLegend legend;
	/**
	 * Receives only the data series added through the generic scatter view overload of addData.
	 */
	private org.tornetro.graph.generic.scatter.ScatterGraphLegend legendGeneric;

	 /**
	  * Constructs legends with the given width and height and a white background.
	  */
	public ReportSaverLegendTools(Graphics2D g, Integer width, Integer height)
	{
		// Each legend needs its own settings object because the simple and generic graph packages
		// use different GraphSettings types, so both get the same size and background.
		GraphSettings legendSettings = new GraphSettings();
		legendSettings.width().set(width);
		legendSettings.height().set(height);
		legendSettings.background().set(Color.white);
		legend = new ScatterGraphLegend(g, legendSettings);
		
		org.tornetro.graph.generic.GraphSettings legendSettingsGeneric = new org.tornetro.graph.generic.GraphSettings();
		legendSettingsGeneric.width().set(width);
		legendSettingsGeneric.height().set(height);
		legendSettingsGeneric.background().set(Color.white);
		legendGeneric = new org.tornetro.graph.generic.scatter.ScatterGraphLegend(g, legendSettingsGeneric);
	}
	/**
	 * @return the larger size of the two legends
	 */
	public int size()
	{
		// Only one of the two legends is painted, so the larger count is taken as the size of the
		// legend that will be shown.
		return Math.max(legend.size(), legendGeneric.size());
	}
	/**
	 * @returns the icon's height  
	 */
	@Override
	public int getIconHeight() {
		// The icon is sized to fit either legend, because which one gets painted is only decided
		// at paint time.
		return Math.max(legend.getIconHeight(), legendGeneric.getIconHeight());
	}
	/**
	 * @returns the icon's width  
	 */
	@Override
	public int getIconWidth() {
		return Math.max(legend.getIconWidth(), legendGeneric.getIconWidth());
	}
	/**
	 * Paints whichever legend holds more entries.
	 * @param c -- the component to which the icon is painted
	 * @param g -- the graphics context
     * @param x - the X coordinate of the icon's top-left corner 
     * @param y - the Y coordinate of the icon's top-left corner 
     */
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// On a tie, including when both are empty, the generic legend is painted.
		if(legend.size() > legendGeneric.size())
			legend.paintIcon(c, g, x, y);
		else
			legendGeneric.paintIcon(c, g, x, y);
	}
	
	/**
	 * Adds plot data for a legend.
     * 
     * @param view -- this is simple 2D graphic
     * @param name -- name for data series
     * @param missed -- set of missed values
     */
	public void addData(ScatterGraphView view, String name, Set<String> missed)
	{
		legend.addData(view, name, missed);
	}
	/**
	 * Adds plot data for a legend. 
	 * @param graphView -- this is generic 2D graphic
	 * @param name -- name for data series
	 * @param missed -- set of missed values
	 */
	public void addData(org.tornetro.graph.generic.scatter.ScatterGraphView graphView, String name, Set<String> missed)
	{
		legendGeneric.addData(graphView, name, missed);
	}
}
