/*
 * Checks that painting a table that has column headers but no rows still reports a positive
 * painted width.
 */
package org.tornetro.io.tables;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

public class TableExportSaverPDFTest {

	@Test
	public void tableWithoutRowsPaintsItsHeaders() {
		JTable table = new JTable(new DefaultTableModel(new Object[0][], new Object[] {"Position", "Cq"}));
		// The 10 by 10 image only supplies a graphics to paint into; the test looks at the
		// returned size, not at the pixels.
		Dimension size = TableExportSaverPDF.paintTable(
				new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics(), table);
		assertTrue(size.width > 0);
	}
}
