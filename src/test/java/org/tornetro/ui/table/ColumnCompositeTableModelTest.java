package org.tornetro.ui.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class ColumnCompositeTableModelTest {

	@Test
	void joinsColumnsAndPassesChangesOnAtTheirOffset() {
		DefaultTableModel left = new DefaultTableModel(new Object[][] {{"a", "b"}, {"c", "d"}},
				new Object[] {"L1", "L2"});
		DefaultTableModel right = new DefaultTableModel(new Object[][] {{1}},
				new Object[] {"R"});
		ColumnCompositeTableModel composite = new ColumnCompositeTableModel(Arrays.asList(left, right));
		List<TableModelEvent> events = new ArrayList<TableModelEvent>();
		composite.addTableModelListener(events::add);

		assertEquals(3, composite.getColumnCount());
		assertEquals(2, composite.getRowCount());
		assertEquals("R", composite.getColumnName(2));
		assertEquals("d", composite.getValueAt(1, 1));
		assertNull(composite.getValueAt(1, 2));

		composite.setValueAt(5, 0, 2);
		assertEquals(5, right.getValueAt(0, 0));
		assertEquals(2, events.get(0).getColumn());
		assertEquals(0, events.get(0).getFirstRow());
	}
}
