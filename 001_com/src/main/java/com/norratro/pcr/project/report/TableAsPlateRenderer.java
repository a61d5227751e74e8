package com.norratro.pcr.project.report;

import com.norratro.pattern.Layout;

import java.util.Set;

import javax.swing.JTable;

import org.tornetro.io.tables.Pages;

/**
 * Paints a table of results per well as a picture of the plate, for reports.
 */
public interface TableAsPlateRenderer {

	/**
	 * Paint the table as a plate of the given layout onto the pages
	 * @param table table with a row per well
	 * @param pages where to paint
	 * @param layout layout of the plate
	 */
	public void paintTableAsPlate(JTable table, Pages pages, Layout layout);

	/**
	 * Paint the table as a plate of the given layout onto the pages
	 * @param table table with a row per well
	 * @param pages where to paint
	 * @param layout layout of the plate
	 * @param header header painted above the plate, or null for none
	 * @param wellNames names of the wells to paint, or null for all
	 */
	public void paintTableAsPlate(JTable table, Pages pages, Layout layout, String header, Set<String> wellNames);
}
