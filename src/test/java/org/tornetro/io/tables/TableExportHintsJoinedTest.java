/*
 * Checks that splitting eleven equal columns into groups, with two leading columns and blocks of
 * four, still places every column index in some group, including the one left in a trailing
 * partial block.
 */
package org.tornetro.io.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

public class TableExportHintsJoinedTest {

	@Test
	public void columnsBeyondTheLastFullBlockAreKept() {
		// 2 initial columns, then blocks of 4: the last of 11 columns is a partial block
		List<Integer> sizes = new ArrayList<Integer>(Collections.nCopies(11, 50));
		// Two leading columns and two full blocks of four cover indices 0 to 9, which leaves index
		// 10 in a partial block.
		List<Integer> all = new ArrayList<Integer>();
		for (List<Integer> group : new TableExportHintsJoined(2, 4, true).distributeTable(sizes, 10000, false))
			all.addAll(group);
		// Sorting makes the check independent of the order in which the groups come back.
		Collections.sort(all);
		assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10), all);
	}
}
