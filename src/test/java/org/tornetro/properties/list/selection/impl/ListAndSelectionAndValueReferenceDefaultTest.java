/*
 * Checks that a selection index and a selected value built over an editable list stay consistent
 * as the list changes. The index follows the value when an item is inserted before it and moves to
 * a neighbouring index when the value is removed. It becomes -1, with a null value, when the list
 * empties.
 */
package org.tornetro.properties.list.selection.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;

/**
 * A selection reference keeps list, selection and selected value in step
 */
public class ListAndSelectionAndValueReferenceDefaultTest {

	@Test
	public void selectionFollowsSelectedValueThroughListChanges() {
		ListProp<String> list = Props.editableList(String.class, "list");
		list.get().addAll(Arrays.asList("a", "b", "c"));
		ListAndSelectionAndValueReferenceDefault<String> ref =
				new ListAndSelectionAndValueReferenceDefault<String>(String.class, list);
		// With no selection made, the first item is expected to be selected.
		assertEquals("a", ref.selectedValue().get());

		ref.selectedValue().set("c");
		assertEquals(2, (int) ref.selection().get());

		// Inserting "z" at the front shifts "c" from index 2 to index 3, and the selection is
		// expected to follow it.
		list.get().add(0, "z");
		assertEquals(3, (int) ref.selection().get());
		assertEquals("c", ref.selectedValue().get());

		// Removing "c" at index 3 from [z, a, b, c] leaves three items, so the selection is
		// expected at 2, the new last index.
		list.get().remove("c");
		assertEquals(2, (int) ref.selection().get());

		list.get().clear();
		assertEquals(-1, (int) ref.selection().get());
		assertNull(ref.selectedValue().get());
	}
}
