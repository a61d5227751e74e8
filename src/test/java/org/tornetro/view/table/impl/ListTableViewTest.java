/*
 * Builds single- and multi-selection list tables on the Swing thread and checks that rows and
 * selection track list edits. The single-selection table keeps the same element selected while
 * another is inserted before it and then removed. The multi-selection table shifts its selected
 * indices past an inserted row. Each step runs through onSwing, so updates queued by the table
 * finish before the next step checks them.
 */
package org.tornetro.view.table.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.TreeSet;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.collection.CSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.system.Props;

/**
 * A list table follows an added and a removed element, and keeps the
 * selection on the element selected
 */
public class ListTableViewTest {

	/** Run on the Swing thread, then let the updates it queued run */
	private static void onSwing(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		// Three empty round trips let the updates queued by r run, and then those they queue in
		// turn.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	@Test
	public void singleSelectionFollowsAddedAndRemovedElements() throws Exception {
		final ListProp<String> list = Props.editableList(String.class, "items");
		final ListAndSelectionAndValueReferenceDefault<String> reference =
			new ListAndSelectionAndValueReferenceDefault<String>(String.class, list, false);
		final JTable[] table = new JTable[1];
		onSwing(new Runnable() {
			@Override
			public void run() {
				table[0] = new SingleSelectionListTableView<String>(reference,
					new TableRowViewDirect<String>(String.class, "Item")).getComponent();
				// These are added after the view exists, so the table can only pick them up from
				// the list's changes.
				list.get().addAll(Arrays.asList("a", "b", "c"));
			}
		});
		onSwing(new Runnable() {
			@Override
			public void run() {
				assertEquals(3, table[0].getRowCount());
				table[0].setRowSelectionInterval(1, 1);
				assertEquals(1, reference.selection().get());
				// Inserting at 0 moves "b" from index 1 to 2, and the selection is expected to
				// follow it.
				list.get().add(0, "z");
			}
		});
		onSwing(new Runnable() {
			@Override
			public void run() {
				assertEquals(4, table[0].getRowCount());
				assertEquals("b", reference.selectedValue().get());
				assertEquals(2, table[0].getSelectedRow());
				// Removing "z" moves "b" back to index 1.
				list.get().remove("z");
			}
		});
		onSwing(new Runnable() {
			@Override
			public void run() {
				assertEquals(3, table[0].getRowCount());
				assertEquals("b", table[0].getValueAt(1, 0));
				assertEquals(1, reference.selection().get());
				assertEquals(1, table[0].getSelectedRow());
			}
		});
	}

	@Test
	public void multiSelectionMovesWithItsElements() throws Exception {
		final ListProp<String> list = Props.editableList(String.class, "items");
		list.get().addAll(Arrays.asList("a", "b", "c"));
		final Prop<CSet<Integer>> selection = Props.editableSet(Integer.class, "selection");
		final JTable[] table = new JTable[1];
		onSwing(new Runnable() {
			@Override
			public void run() {
				table[0] = new MultiSelectionListTableView<String>(new ListTableModel<String>(list,
					new TableRowViewDirect<String>(String.class, "Item")), selection).getComponent();
				table[0].setRowSelectionInterval(0, 0);
				table[0].addRowSelectionInterval(2, 2);
				assertEquals(new TreeSet<Integer>(Arrays.asList(0, 2)), new TreeSet<Integer>(selection.get()));
				// Inserting "x" at 1 leaves index 0 in place and moves 2 to 3.
				list.get().add(1, "x");
			}
		});
		onSwing(new Runnable() {
			@Override
			public void run() {
				assertEquals(new TreeSet<Integer>(Arrays.asList(0, 3)), new TreeSet<Integer>(selection.get()));
				assertEquals(2, table[0].getSelectedRowCount());
			}
		});
	}
}
