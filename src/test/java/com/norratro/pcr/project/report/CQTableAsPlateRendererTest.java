/*
 * Paints a 32-row Cq table as a plate onto an SVG page and passes as long as painting throws
 * nothing, even though no well has a Cq.
 */
package com.norratro.pcr.project.report;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import java.awt.Color;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;
import org.tornetro.io.tables.Pages;

import com.norratro.pattern.impl.PositionDefault;
import com.norratro.pcr.view.sample.Layout32;

class CQTableAsPlateRendererTest
{
	@Test
	void drawsAPlateWhereNoWellHasACq()
	{
		// Columns as the quantification plugins lay them out: position, ..., colour (4), Cq (6)
		Object[][] rows = new Object[32][];
		for (int i = 0; i < rows.length; i++)
			rows[i] = new Object[] { new PositionDefault(i, "W" + i), "", "", "", Color.RED, "", false, "", "" };
		JTable table = new JTable(rows, new String[] { "", "", "", "", "Target", "", "Cq", "", "" });
		// A page is opened first so the renderer has one to paint on.
		Pages pages = new Pages(new SVGGraphics2DSource());
		pages.setDefaultPageSettings(700, 1000, 10);
		pages.newPage();
		// The 32 rows match the 32 wells of Layout32; 0, 4 and 6 are the position, colour and Cq
		// columns.
		assertDoesNotThrow(() -> new CQTableAsPlateRenderer(0, 4, 6, 5).paintTableAsPlate(table, pages, new Layout32()));
	}
}
