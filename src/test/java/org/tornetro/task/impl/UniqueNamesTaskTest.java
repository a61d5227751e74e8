/*
 * Checks that a unique-names task, run by a synchronous executor over an editable list of named
 * items, renames each repeated name to the next number not used anywhere in the list. It covers
 * items present when the executor starts and an item added afterwards.
 */
package org.tornetro.task.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.view.info.Named;

class UniqueNamesTaskTest
{
	/** Element with an editable name */
	static class Item implements Named
	{
		private final Prop<String> name;

		Item(String name)
		{
			this.name = Props.editable("name", name);
		}

		@Override
		public Prop<String> name()
		{
			return name;
		}
	}

	@Test
	void aRepeatedNameIsIncrementedPastEveryNameInTheList()
	{
		Prop<CList<Item>> list = Props.editableList(Item.class, "items");
		Item a = new Item("Gene A1");
		Item b = new Item("Gene A1");
		Item c = new Item("Gene A2");
		list.get().addAll(Arrays.asList(a, b, c));
		// The assertion right after construction expects the task to have run already. The second
		// "Gene A1" skips "Gene A2", which c holds, and becomes "Gene A3".
		SynchronousTaskExecutor exe = new SynchronousTaskExecutor(UniqueNamesTask.get(list));
		assertEquals(Arrays.asList("Gene A1", "Gene A3", "Gene A2"),
			Arrays.asList(a.name().get(), b.name().get(), c.name().get()));
		list.get().add(new Item("Gene A2"));
		// The added "Gene A2" clashes with c, and A3 is taken, so it becomes A4.
		assertEquals("Gene A4", list.get().get(3).name().get());
		exe.dispose();
	}
}
