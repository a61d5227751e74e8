package org.tornetro.view.table.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.norratro.pcr.wells.Well;

/**
 * A bean's row view leaves out the props holding collections or maps: the run view's well table
 * (position, index, note, sample, saturated) has the five columns its layout sets.
 */
public class BeanRowViewTest {

	@Test
	public void wellRowShowsNoteAndSampleOnly() {
		BeanRowView<Well> view = new BeanRowView<Well>(new Well());
		// Exactly two columns, note first, then sample.
		assertEquals(2, view.getColumnCount());
		assertEquals("Note", view.getColumnName(0));
		assertEquals("Sample", view.getColumnName(1));
	}
}
