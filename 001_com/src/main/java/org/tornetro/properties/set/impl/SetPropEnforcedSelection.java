package org.tornetro.properties.set.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.system.Props;

/**
 * Set of selected indices into a list, kept within the list, and never left empty while the
 * list has elements
 * 
 * @param <T> the element type (indices)
 */
public class SetPropEnforcedSelection<T> extends SetPropDefault<T> {

	/**
	 * What to select when the selection would be empty
	 */
	public enum EmptySelectionResponse {
		/** Select the first element */
		SELECT_FIRST,
		/** Select every element */
		SELECT_ALL
	}

	private final Prop<? extends List<?>> list;
	private final EmptySelectionResponse response;
	/**
	 * Guards re-entry: enforce edits the set, which notifies the enforcer again, and that nested
	 * call must return without acting.
	 */
	private boolean enforcing = false;

	/**
	 * Watches list and selection, and enforces the selection when either changes
	 */
	private final Changeable enforcer = new Changeable() {
		private final ChangeableFeatures features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				enforce();
				return null;
			}
		}, this);

		@Override
		public ChangeableFeatures features() {
			return features;
		}
	};

	private SetPropEnforcedSelection(String name, CSet<T> set, Prop<? extends List<?>> list,
			EmptySelectionResponse response) {
		super(SetPropDefault.<T>name(name), set, ReadOnlyProcessor.<CSet<T>>get());
		this.list = list;
		this.response = response;
		list.features().addKeptChangeableListener(enforcer);
		// The listener is on the set passed in, so edits to its contents are enforced as they
		// happen.
		set.features().addKeptChangeableListener(enforcer);
	}

	/**
	 * @param name name of prop
	 * @param list the list selected from
	 * @param response what to select when the selection would be empty
	 * @return a prop holding the selected indices
	 */
	public static SetPropEnforcedSelection<Integer> create(String name, Prop<? extends List<?>> list,
			EmptySelectionResponse response) {
		SetPropEnforcedSelection<Integer> prop = new SetPropEnforcedSelection<Integer>(name,
				new CSetDefault<Integer>(new TreeSet<Integer>()), list, response);
		// Enforced once at creation, since the listeners only act on later changes.
		prop.enforce();
		return prop;
	}

	/**
	 * Drops indices outside the list, then fills an empty selection by the chosen response.
	 */
	@SuppressWarnings("unchecked")
	private void enforce() {
		// The lock is taken before the guard is checked and released on the early return too, so
		// every acquire is paired with a release.
		Props.acquire();
		if (enforcing) {
			Props.release();
			return;
		}
		enforcing = true;
		try {
			List<?> contents = list.get();
			int size = contents == null ? 0 : contents.size();
			CSet<Integer> selection = (CSet<Integer>) get();
			// Out-of-range indices are collected first and removed afterwards, so the set is not
			// changed under its own iteration.
			List<Integer> outside = new ArrayList<Integer>();
			for (Integer i : selection) {
				// For a list of 3 elements, {1, 5, -1} becomes {1}.
				if (i < 0 || i >= size) {
					outside.add(i);
				}
			}
			selection.removeAll(outside);
			// An empty list leaves an empty selection; neither response applies.
			if (selection.isEmpty() && size > 0) {
				if (response == EmptySelectionResponse.SELECT_FIRST) {
					selection.add(0);
				} else {
					// SELECT_ALL with 3 elements gives {0, 1, 2}, added in one addAll.
					List<Integer> all = new ArrayList<Integer>();
					for (int i = 0; i < size; i++) {
						all.add(i);
					}
					selection.addAll(all);
				}
			}
		} finally {
			enforcing = false;
			Props.release();
		}
	}
}
