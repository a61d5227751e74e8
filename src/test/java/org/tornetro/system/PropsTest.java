/*
 * Pins down the core behaviour of props. A change to an editable prop reaches a calculated prop
 * and its listeners in one notification that names both. A prop from create with no constraint
 * refuses every set, and a constrained one refuses a set that fails the constraint; both keep
 * their value. A calculated prop tracks edits to the list it depends on, and a path through two
 * beans switches to a new middle value, stops hearing the old leaf and reads null when the middle
 * is cleared.
 */
package org.tornetro.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.properties.exception.ReadOnlyException;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.Values;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * The rules the prop system rests on
 */
public class PropsTest {

	/** Bean with a name, the end of a path */
	static class Leaf extends BeanDefault {
		final Prop<String> name;

		Leaf(String n) {
			// Each leaf gets its own name prop here, so renaming one leaf does not touch another.
			name = editable("name", n);
		}

		/**
		 * A single static step, used by every test, that reads the given leaf's name prop.
		 */
		static final PathStep<Leaf, String> toName = new PathStep<Leaf, String>() {
			@Override
			public Prop<String> transform(Leaf leaf) {
				return leaf.name;
			}
		};
	}

	/** Bean holding a leaf, the middle of a path */
	static class Middle extends BeanDefault {
		final Prop<Leaf> leaf;

		Middle(Leaf l) {
			leaf = editable(Leaf.class, "leaf", l);
		}

		/**
		 * A single static step that reads the given middle's leaf prop, so a path through it
		 * follows whatever leaf is currently set.
		 */
		static final PathStep<Middle, Leaf> toLeaf = new PathStep<Middle, Leaf>() {
			@Override
			public Prop<Leaf> transform(Middle middle) {
				return middle.leaf;
			}
		};
	}

	@Test
	public void setValueReachesListenerAndCalculatedProp() {
		final Prop<Integer> source = Props.editable("source", 1);
		// doubled names source as what it is calculated from; the Source gives its value, 1 * 2 =
		// 2 to begin with.
		Prop<Integer> doubled = Props.calculated(Integer.class, "doubled", source).returning(new Source<Integer>() {
			@Override
			public Integer get() throws NoInstanceAvailableException {
				return source.get() * 2;
			}
		});
		assertEquals(2, (int) doubled.get());

		final List<Map<Changeable, Change>> heard = new ArrayList<Map<Changeable, Change>>();
		doubled.features().addListener(new ChangeListener() {
			@Override
			public void change(List<Changeable> initial, Map<Changeable, Change> changes) {
				heard.add(changes);
			}
		});
		// One set is expected to give exactly one notification whose change map holds both source
		// and doubled, with doubled then at 5 * 2 = 10.
		source.set(5);

		assertEquals(1, heard.size());
		assertEquals(true, heard.get(0).containsKey(source));
		assertEquals(true, heard.get(0).containsKey(doubled));
		assertEquals(10, (int) doubled.get());
	}

	@Test
	public void readOnlyPropRefusesSet() {
		// Made by create with no value constraint, this prop is expected to throw
		// ReadOnlyException on set and keep "a".
		Prop<String> fixed = Props.create("fixed", "a");
		assertThrows(ReadOnlyException.class, () -> fixed.set("b"));
		assertEquals("a", fixed.get());
	}

	@Test
	public void invalidValueIsRefusedAndValueKept() {
		// With a constraint of at least 1, the same factory gives a prop that accepts 3.
		Prop<Integer> count = Props.create("count", 1, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1));
		count.set(3);
		// 0 fails the check of at least 1, so the set throws and 3 stays.
		assertThrows(InvalidValueException.class, () -> count.set(0));
		assertEquals(3, (int) count.get());
	}

	@Test
	public void listChangeReachesPropComputedFromList() {
		final ListProp<Integer> list = Props.editableList(Integer.class, "list");
		// sum is calculated from list and adds up its current contents each time it is computed.
		Prop<Integer> sum = Props.calculated(Integer.class, "sum", list).returning(new Source<Integer>() {
			@Override
			public Integer get() throws NoInstanceAvailableException {
				int s = 0;
				for (Integer i : list.get()) {
					s += i;
				}
				return s;
			}
		});
		assertEquals(0, (int) sum.get());
		// contents is the list's own collection, so adding to it is a change of list with no set
		// call.
		CList<Integer> contents = list.get();
		contents.add(3);
		contents.add(4);
		assertEquals(7, (int) sum.get());
		// remove(0) takes the int index overload and removes the 3 at index 0, not a value 0, so
		// [3, 4] becomes [4] and sum 4.
		contents.remove(0);
		assertEquals(4, (int) sum.get());
	}

	@Test
	public void pathPropFollowsChangeOfBeanInItsMiddle() {
		Middle middle = new Middle(new Leaf("first"));
		// The path reads middle.leaf, then that leaf's name.
		Prop<String> name = Props.from(String.class, middle).via(Middle.toLeaf).to(Leaf.toName);
		assertEquals("first", name.get());

		final List<Changeable> heard = new ArrayList<Changeable>();
		name.features().addListener(new ChangeListener() {
			@Override
			public void change(List<Changeable> initial, Map<Changeable, Change> changes) {
				// Records the path prop on each notification, so the list's size counts
				// notifications.
				heard.add(name);
			}
		});

		// The old leaf is kept to show the path stops listening to it after the switch.
		Leaf old = middle.leaf.get();
		Leaf second = new Leaf("second");
		// Replacing the middle's leaf is one change of the path: its value becomes "second" with
		// one notification.
		middle.leaf.set(second);
		assertEquals("second", name.get());
		assertEquals(1, heard.size());

		// The path now follows the new leaf, not the old one
		second.name.set("renamed");
		assertEquals("renamed", name.get());
		assertEquals(2, heard.size());
		old.name.set("ignored");
		assertEquals(2, heard.size());

		// With no leaf, the path has nothing to read and yields null instead of throwing.
		middle.leaf.set(null);
		assertNull(name.get());
	}
}
