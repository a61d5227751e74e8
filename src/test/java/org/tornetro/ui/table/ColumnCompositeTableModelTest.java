/*
 * Tests a table model that puts several models side by side. The first test checks counts, names
 * and value lookup, and checks that a write to a joined column reaches the right model with the
 * event's column shifted by that model's offset. The second sorts a table over two list models
 * that share rows, then drops a key column from the test thread while the Swing thread is held.
 */
package org.tornetro.ui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MapRowView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

class ColumnCompositeTableModelTest {

	@Test
	void joinsColumnsAndPassesChangesOnAtTheirOffset() {
		DefaultTableModel left = new DefaultTableModel(new Object[][] {{"a", "b"}, {"c", "d"}},
				new Object[] {"L1", "L2"});
		DefaultTableModel right = new DefaultTableModel(new Object[][] {{1}},
				new Object[] {"R"});
		// Columns 0 and 1 come from left and column 2 comes from right. There are 2 rows, taken
		// from left, although right has only one.
		ColumnCompositeTableModel composite = new ColumnCompositeTableModel(Arrays.asList(left, right));
		List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		composite.addTableModelListener(events::add);

		assertEquals(3, composite.getColumnCount());
		assertEquals(2, composite.getRowCount());
		assertEquals("R", composite.getColumnName(2));
		assertEquals("d", composite.getValueAt(1, 1));
		// Row 1 lies past right's only row, and the composite is expected to answer null there.
		assertNull(composite.getValueAt(1, 2));

		composite.setValueAt(5, 0, 2);
		assertEquals(5, right.getValueAt(0, 0));
		// Composite column 2 is right's column 0, so the write lands in right at (0, 0). The event
		// reports column 2, offset by left's two columns.
		assertEquals(2, events.get(0).getColumn());
		assertEquals(0, events.get(0).getFirstRow());
	}

	/**
	 * A sorted table of rows and one column per key: a key dropped by another thread, while the
	 * Swing thread shows a new row before it takes the drop, leaves the table and its sorter
	 * valid (the sorter kept a sort key for the gone column)
	 */
	@Test
	void sorterStaysValidWhenColumnsGoBeforeTheirEvent() throws Exception {
		ListProp<String> rows = Props.editableList(String.class, "rows");
		rows.get().addAll(Arrays.asList("a", "b"));
		ListProp<String> keys = Props.editableList(String.class, "keys");
		keys.get().addAll(Arrays.asList("x", "y"));
		ListTableModel<String> names = new ListTableModel<String>(rows, new TableRowViewDirect<String>(String.class, "Name"));
		ListTableModel<String> values = new ListTableModel<String>(rows,
				new MapRowView<String, String, String>(String.class, keys, row -> Map.of("x", row + "1", "y", row + "2")));
		JTable[] table = new JTable[1];
		SwingUtilities.invokeAndWait(() -> {
			table[0] = new MultiSelectionListTableView<String>(new ColumnCompositeTableModel(Arrays.asList(names, values)),
					Props.editableSet(Integer.class, "selection"), null, true).getComponent();
			// Column 2 is the value column for key "y", so the sorter holds a key for the column
			// about to be dropped.
			table[0].getRowSorter().setSortKeys(List.of(new RowSorter.SortKey(2, SortOrder.DESCENDING)));
		});
		CountDownLatch dropped = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		SwingUtilities.invokeLater(() -> {
			try {
				// Holding the Swing thread here lets the test thread remove "y" first. The queued
				// reaction to that removal then runs only after this row add.
				dropped.await();
				rows.get().add("c");
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		keys.get().remove("y");
		dropped.countDown();
		// Three empty round trips let the updates queued by the add and the removal run before the
		// checks.
		for (int i = 0; i < 3; i++)
			SwingUtilities.invokeAndWait(() -> {
			});
		assertNull(thrown[0]);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(2, table[0].getColumnCount());
			assertEquals(3, table[0].getRowCount());
			// With "y" gone, column 1 holds key "x", so row "a" is expected to show "a1" at view
			// row 0.
			assertEquals("a1", table[0].getValueAt(0, 1));
		});
	}
}
