package com.norratro.pcr.view.analysis.quantification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornetro.collection.CList;
import org.tornetro.info.PropEditability;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.impl.PropDefault;
import org.tornetro.properties.values.ValueProcessor;

/**
 * Selection of a value of a list, limited to the values at the selectable indices of the list,
 * in the order of the list. A value that is not selectable gives null if that is allowed, or else
 * the first selectable value (null if there is none). The selection is checked again whenever the
 * list or the selectable indices change.
 *
 * @param <S> type of value
 */
class SelectionFromCollectionPropUns<S> extends PropDefault<S> implements ChangeListener {

    SelectionFromCollectionPropUns(PropName<S> name, Prop<CList<S>> value, boolean allowNull,
            Prop<? extends CList<Integer>> selectableIndices) {
        // The processor goes to the superclass, so every value set on this prop, including the
        // first, passes through Selectable.
        super(name, null, new Selectable<S>(value, allowNull, selectableIndices));
        // Listening to both the list and the indices lets change() re-check the selection when
        // either one moves.
        value.features().addListener(this);
        selectableIndices.features().addListener(this);
        set(null);
    }

    /**
     * Setting the current value again runs it back through Selectable, so a selection that is no
     * longer selectable is replaced with null or the first selectable value.
     */
    @Override
    public void change(List<Changeable> initial, Map<Changeable, Change> changes) {
        set(get());
    }

    /** Replaces a value that is not selectable */
    private static class Selectable<S> implements ValueProcessor<S> {
        private final Prop<CList<S>> value;
        private final boolean allowNull;
        private final Prop<? extends CList<Integer>> selectableIndices;

        Selectable(Prop<CList<S>> value, boolean allowNull, Prop<? extends CList<Integer>> selectableIndices) {
            this.value = value;
            this.allowNull = allowNull;
            this.selectableIndices = selectableIndices;
        }

        @Override
        public S process(S selection) {
            List<S> list = value.get();
            List<S> selectable = new ArrayList<S>();
            // A null list or null indices give no selectable values. Only indices 0 to size-1 are
            // tried, so indices outside the list are ignored and repeated indices add a value
            // once.
            for (int i = 0; list != null && i < list.size(); i++) {
                if (selectableIndices.get() != null && selectableIndices.get().contains(i)) {
                    selectable.add(list.get(i));
                }
            }
            // Matching uses equals, so an equal but distinct object counts as selectable.
            if (selection != null && selectable.contains(selection)) {
                return selection;
            }
            // Example: list [a, b, c], indices [2, 1], selection a, allowNull false gives b, the
            // first selectable value in list order, not index order.
            return allowNull || selectable.isEmpty() ? null : selectable.get(0);
        }

        @Override
        public PropEditability getEditability() {
            return PropEditability.EDITABLE;
        }
    }
}
