/*
 * Checks that Layout32's hit test gives -1 for a point 60 pixels below the preferred height it
 * computes for arguments 32, 1, 1.
 */
package com.norratro.pcr.view.sample;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.awt.Point;

import org.junit.jupiter.api.Test;

class Layout32Test {

	@Test
	void aPointBelowTheLastRowHitsNoWell() {
		Layout32 layout = new Layout32();
		Dimension size = layout.preferredSize(32, 1, 1);
		assertEquals(-1, layout.what(new Point(Layout32.insets.left + 10, size.height + 60), 32, 1, 1));
	}
}
