package org.tornetro.properties.list.selection.impl;

import java.util.List;
import java.util.Map;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.info.PropEditability;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.system.Props;

/**
 * Default {@link ListAndSelectionAndValueReference}: when the list changes the selection
 * follows the selected element to its new index, or stays within the list when the element
 * is gone
 * 
 * @param <T> the element type
 */
public class ListAndSelectionAndValueReferenceDefault<T> extends BeanDefault implements
		ListAndSelectionAndValueReference<T> {

	private final Prop<CList<T>> value;
	private final Prop<Integer> selection;
	private final Prop<T> selectedValue;
	private final boolean selectFirst;

	/** The element selected after the last change */
	private T lastSelected;
	/**
	 * Guards re-entry: keep sets the selection, which notifies the keeper again, and that nested
	 * call must return without acting.
	 */
	private boolean keeping = false;

	/**
	 * Keeps the selection in step with the list
	 */
	private final Changeable keeper = new Changeable() {
		private final ChangeableFeatures features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				// Only a change to the list moves the selection; a change to the selection alone
				// just records the newly selected element.
				keep(upstreamChanges.containsKey(value));
				return null;
			}
		}, this);

		@Override
		public ChangeableFeatures features() {
			return features;
		}
	};

	/**
	 * @param clazz class of elements
	 * @param list the list, a {@link CList}; the first element is selected while nothing is
	 */
	public ListAndSelectionAndValueReferenceDefault(Class<T> clazz, Prop<? extends List<T>> list) {
		this(clazz, list, true);
	}

	/**
	 * @param clazz class of elements
	 * @param list the list, a {@link CList}
	 * @param selectFirst true to select the first element while nothing is selected
	 */
	@SuppressWarnings("unchecked")
	public ListAndSelectionAndValueReferenceDefault(Class<T> clazz, Prop<? extends List<T>> list, boolean selectFirst) {
		this.selectFirst = selectFirst;
		this.value = addProp((Prop<CList<T>>) (Prop<?>) list);
		this.selection = editable("selection", -1);
		this.selectedValue = addProp(new SelectedValue(PropName.create(clazz, "selectedValue")));
		// The listeners are added and the first keep runs under one Props.acquire, so the
		// selection is settled before anything can read it.
		Props.acquire();
		try {
			value.features().addKeptChangeableListener(keeper);
			selection.features().addKeptChangeableListener(keeper);
			// The start counts as a list change with no element remembered, so with selectFirst a
			// non-empty list starts with index 0 selected.
			keep(true);
		} finally {
			Props.release();
		}
	}

	private T selected() {
		List<T> list = value.get();
		Integer index = selection.get();
		if (list == null || index == null || index < 0 || index >= list.size()) {
			return null;
		}
		return list.get(index);
	}

	/**
	 * @param listChanged true if the list changed, so the selection must follow it
	 */
	private void keep(boolean listChanged) {
		if (keeping) {
			return;
		}
		keeping = true;
		try {
			List<T> list = value.get();
			int size = list == null ? 0 : list.size();
			// The selection starts at -1 and keep never sets it to null, so unboxing here expects
			// it to stay an Integer.
			int index = selection.get();
			if (listChanged) {
				int newIndex = index;
				// The element is found by equals, so with duplicates it moves to the first equal
				// one: in [a, b, a] with index 2 selected it becomes 0.
				if (lastSelected != null && list != null && list.contains(lastSelected)) {
					newIndex = list.indexOf(lastSelected);
				} else if (index >= size) {
					newIndex = size - 1;
				}
				// Only an empty selection is filled; clamping on an empty list leaves -1, since
				// size is 0.
				if (newIndex < 0 && selectFirst && size > 0) {
					newIndex = 0;
				}
				// Setting only on a real move avoids a selection change, and a keeper call, when
				// nothing moved.
				if (newIndex != index) {
					selection.set(newIndex);
				}
			}
			// Recorded after every call, including selection-only changes, so the next list change
			// follows whatever was last selected.
			lastSelected = selected();
		} finally {
			keeping = false;
		}
	}

	@Override
	public Prop<CList<T>> value() {
		return value;
	}

	@Override
	public Prop<Integer> selection() {
		return selection;
	}

	@Override
	public Prop<T> selectedValue() {
		return selectedValue;
	}

	/**
	 * The selected element; setting it selects it in the list, or selects nothing when it is
	 * not in the list
	 */
	private class SelectedValue implements Prop<T> {
		private final PropName<T> name;
		private final ChangeableFeatures features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				// The same element still selected, and only contents changed: only its contents did
				T now = selected();
				// Compared by identity: an element replaced by an equal but distinct object counts
				// as a new value.
				boolean same = now == shown && ChangeDefault.onlyContents(upstreamChanges.values());
				shown = now;
				return ChangeDefault.instance(false, same);
			}
		}, this);

		/** The element selected at the last change */
		private T shown;

		SelectedValue(PropName<T> name) {
			this.name = name;
			// Depends on both list and selection, since either can change which element is
			// selected.
			value.features().addChangeableListener(this);
			selection.features().addChangeableListener(this);
			shown = selected();
		}

		@Override
		public ChangeableFeatures features() {
			return features;
		}

		@Override
		public T get() {
			Props.acquire();
			try {
				return selected();
			} finally {
				Props.release();
			}
		}

		@Override
		public void set(T newValue) {
			Props.acquire();
			try {
				List<T> list = value.get();
				// indexOf picks the first equal element; a value not in the list gives -1,
				// selecting nothing.
				selection.set(list == null || newValue == null ? -1 : list.indexOf(newValue));
			} finally {
				Props.release();
			}
		}

		@Override
		public PropName<T> getName() {
			return name;
		}

		@Override
		public PropEditability getEditability() {
			return PropEditability.EDITABLE;
		}
	}
}
