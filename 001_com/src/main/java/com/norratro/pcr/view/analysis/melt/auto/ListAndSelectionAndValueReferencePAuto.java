package com.norratro.pcr.view.analysis.melt.auto;

import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.util.Source;

/**
 * {@link ListAndSelectionAndValueReference} over a list and a given selection index prop, so the
 * selection is shared with everything else using that index.
 *
 * @param <T> the element type
 */
class ListAndSelectionAndValueReferencePAuto<T> extends BeanDefault implements ListAndSelectionAndValueReference<T> {

    private final Prop<CList<T>> value;
    private final Prop<Integer> selection;
    private final Prop<T> selectedValue;

    /**
     * @param clazz class of elements
     * @param value the list
     * @param selection index of the selected element, -1 for none
     */
    ListAndSelectionAndValueReferencePAuto(Class<T> clazz, Prop<CList<T>> value, Prop<Integer> selection) {
        this.value = addProp(value);
        this.selection = addProp(selection);
        this.selectedValue = calculated(clazz, "selectedValue", value, selection).returning(new Source<T>() {
            @Override
            public T get() {
                // Qualified so the fields are read, not the constructor parameters of the same
                // names.
                List<T> list = ListAndSelectionAndValueReferencePAuto.this.value.get();
                Integer index = ListAndSelectionAndValueReferencePAuto.this.selection.get();
                // A null list, no selection (null or -1) or an index past the end, such as 3 in a
                // list of 3, gives null rather than throwing.
                if (list == null || index == null || index < 0 || index >= list.size()) {
                    return null;
                }
                return list.get(index);
            }
        });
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
}
