package org.tornetro.view.list.impl;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.view.JView;
import org.tornetro.view.Messages;
import org.tornetro.view.list.impl.ListButtonsViewFactory.ButtonsViewLayout;

/**
 * Makes buttons that edit a list with a selection of several elements: add a
 * new element after the last one selected, remove those selected, and (if
 * asked for) move a single selected element up or down.
 */
public class MultiSelectionListButtonsViewFactory {

	/**
	 * Only static methods; no instances.
	 */
	private MultiSelectionListButtonsViewFactory() {
	}

	/**
	 * @param list the list
	 * @param selection indices of the elements selected
	 * @param source new elements, or null for no add button
	 * @param removed given each element removed, or null
	 * @param moveButtons whether to add buttons moving the selected element
	 * @param layout layout of the buttons
	 * @return the buttons
	 */
	public static <T> JView makeView(final Prop<? extends CList<T>> list,
		final Prop<? extends CCollection<Integer>> selection, final Source<? extends T> source,
		final Target<? super T> removed, boolean moveButtons, ButtonsViewLayout layout) {
		List<Action> actions = new ArrayList<Action>();
		if (source != null) {
			actions.add(action("list-add", "ListButtonsViewFactory.add", new Runnable() {
				@Override
				public void run() {
					List<T> l = list.get();
					if (l == null) {
						return;
					}
					T element;
					try {
						element = source.get();
					} catch (NoInstanceAvailableException e) {
						return;
					}
					TreeSet<Integer> selected = selected(selection, l.size());
					// Inserts after the highest selected index, or appends when none is valid. For
					// example, with {1, 4} selected in a list of 6, the new element goes to index
					// 5 and becomes the only selection.
					int index = selected.isEmpty() ? l.size() : selected.last() + 1;
					l.add(index, element);
					selection.get().replace(Collections.singleton(index));
				}
			}));
		}
		actions.add(action("list-remove", "ListDeleteAction.remove", new Runnable() {
			@Override
			public void run() {
				List<T> l = list.get();
				if (l == null) {
					return;
				}
				TreeSet<Integer> selected = selected(selection, l.size());
				List<T> gone = new ArrayList<T>();
				// Removes from the highest index down, so earlier removals don't shift indices
				// still to come. Removing index 1 first would move element 3 to 2. Adding at the
				// front keeps the removed elements in list order.
				for (int i : selected.descendingSet()) {
					gone.add(0, l.remove(i));
				}
				// Cleared because the old indices no longer point at the same elements.
				selection.get().replace(Collections.<Integer> emptySet());
				// Told only after every removal is done.
				if (removed != null) {
					for (T t : gone) {
						removed.put(t);
					}
				}
			}
		}));
		if (moveButtons) {
			actions.add(move(list, selection, -1, "go-up", "ListButtonsViewFactory.move_up"));
			actions.add(move(list, selection, 1, "go-down", "ListButtonsViewFactory.move_down"));
		}
		return ListButtonsViewFactory.buttons(actions, layout, null);
	}

	/** The selected indices within the list's size */
	private static TreeSet<Integer> selected(Prop<? extends CCollection<Integer>> selection, int size) {
		TreeSet<Integer> selected = new TreeSet<Integer>();
		if (selection.get() != null) {
			for (Integer i : selection.get()) {
				if (i != null && i >= 0 && i < size) {
					selected.add(i);
				}
			}
		}
		return selected;
	}

	private static Action action(String icon, String description, final Runnable run) {
		Action action = new AbstractAction(null, ListButtonsViewFactory.icon(icon)) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				run.run();
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, Messages.getString(description));
		return action;
	}

	private static <T> Action move(final Prop<? extends CList<T>> list,
		final Prop<? extends CCollection<Integer>> selection, final int offset, String icon, String description) {
		return action(icon, description, new Runnable() {
			@Override
			public void run() {
				List<T> l = list.get();
				TreeSet<Integer> selected = l == null ? new TreeSet<Integer>() : selected(selection, l.size());
				// Moves only when exactly one element is selected and its target stays inside the
				// list. A null list gives an empty set, so l.size() is not reached.
				if (selected.size() != 1 || selected.first() + offset < 0 || selected.first() + offset >= l.size()) {
					return;
				}
				int index = selected.first();
				Collections.swap(l, index, index + offset);
				// The selection follows the moved element.
				selection.get().replace(Collections.singleton(index + offset));
			}
		});
	}
}
