package com.norratro.pcr.view.analysis.quantification;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
import org.tornetro.view.combo.ListComboBoxReference;

/**
 * Version of ListComboBoxReferenceDefault which uses SelectionFromCollectionPropUns
 * rather than SelectionFromCollectionProp
 * 
 */
class ListComboBoxReferenceDefaultUns<T> extends BeanDefault implements ListComboBoxReference<T> {

    //Selected (possibly null) value
    private final Prop<T> selection;
    
    //List of (possibly empty) values to show in the combo box
    final private Prop<CList<T>> value;
    
    /**
     * Both props are registered with the bean so that changes to them propagate through it.
     */
    private ListComboBoxReferenceDefaultUns(Prop<CList<T>> value, Prop<T> selection) {
        this.value = addProp(value);
        this.selection = addProp(selection);
    }
    
    public static <T> ListComboBoxReferenceDefaultUns<T> create(
            Prop<CList<T>> value,
            Prop<T> selection) {
        return new ListComboBoxReferenceDefaultUns<T>(value, selection);
    }

    /**
     * A class cannot be created directly from a prop<CList<T>>, so you need to specify the class
     * of all the values, and a template changeable in order to do a cast inside.
     * @param value
     * @param valueClass
     * @param template
     * @return
     */
    public static <S extends Changeable> ListComboBoxReferenceDefaultUns<S> create(
            Prop<CList<S>> value,
            Class<S> valueClass,
            S template) {
        // The editable prop starts at template, which may be null.
        Prop<S> selection = ChangeablePropDefault.editable(valueClass, "selection", template);
        return create(value, selection);
    }
    
    /**
     * The selection is limited to values from the list at selectableIndices; allowNull controls
     * whether the selection may be empty.
     */
    public static <S extends Changeable> ListComboBoxReferenceDefaultUns<S> createConstrained(
            Prop<CList<S>> value, 
            Class<S> valueClass,
            boolean allowNull,
            Prop<? extends CList<Integer>> selectableIndices) {
        SelectionFromCollectionPropUns<S> selectionProp =
            new SelectionFromCollectionPropUns<S>(
                PropName.create(valueClass, "selection"),
                value,
                allowNull,        
                selectableIndices
                );
        return new ListComboBoxReferenceDefaultUns<S>(value, selectionProp);
    }

    /**
     * When constrained is false, allowNull and selectableIndices are ignored and the selection
     * starts at null.
     */
    public static <S extends Changeable> ListComboBoxReference<S> create(
            Prop<CList<S>> value, 
            Class<S> valueClass,
            boolean constrained,
            boolean allowNull,
            Prop<? extends CList<Integer>> selectableIndices) {
        if (constrained) {
            return createConstrained(value, valueClass, allowNull, selectableIndices);
        }
        else {
            return create(value, valueClass);
        }
    }

    public static <S extends Changeable> ListComboBoxReferenceDefaultUns<S> create(
            Prop<CList<S>> value, 
            Class<S> valueClass) {
        // The cast picks the template overload rather than this method.
        return create(value, valueClass, (S)null);
    }

    @Override
    public Prop<T> selection() {
        return selection;
    }

    @Override
    public Prop<CList<T>> value() {
        return value;
    }



}
