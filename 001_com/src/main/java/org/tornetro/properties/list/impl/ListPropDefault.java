package org.tornetro.properties.list.impl;

import java.util.Iterator;
import java.util.List;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.name.PropName;
import org.tornetro.properties.impl.PropDefault;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;

/**
 * Default {@link ListProp}
 * 
 * @param <T> the element type
 */
public class ListPropDefault<T> extends PropDefault<CList<T>> implements ListProp<T> {

	/**
	 * @param name the name
	 * @param value the initial list
	 * @param processor decides what happens to set lists
	 */
	public ListPropDefault(PropName<CList<T>> name, CList<T> value, ValueProcessor<CList<T>> processor) {
		super(name, value, processor);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> PropName<CList<T>> name(Class<T> clazz, String name) {
		// CList.class is a Class of raw CList, so the cast goes through the raw PropName. The
		// element class is not part of the name.
		return (PropName<CList<T>>) (PropName) PropName.create(CList.class, name);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @return a prop holding a new empty list, that cannot be set to another list
	 */
	public static <T> ListPropDefault<T> create(Class<T> clazz, String name) {
		// Each prop gets its own new empty list.
		return create(clazz, name, new CListDefault<T>());
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param list the list
	 * @return a prop holding the list, that cannot be set to another list
	 */
	public static <T> ListPropDefault<T> create(Class<T> clazz, String name, CList<T> list) {
		// The list itself cannot be swapped, but add and replace still change its contents.
		return new ListPropDefault<T>(name(clazz, name), list, ReadOnlyProcessor.<CList<T>>get());
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param list the initial list
	 * @return a prop holding the list, that can be set to another list
	 */
	public static <T> ListPropDefault<T> editable(Class<T> clazz, String name, CList<T> list) {
		return new ListPropDefault<T>(name(clazz, name), list, AcceptProcessor.<CList<T>>get());
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param calculation gives the contents of the list
	 * @return a read-only prop holding a list calculated from the calculation's sources
	 */
	public static <T> ListPropDefault<T> calculated(Class<T> clazz, String name, Calculation<List<T>> calculation) {
		// The prop is read-only, and its contents come from the calculation.
		return create(clazz, name, new CListCalculated<T>(calculation));
	}

	@Override
	public int size() {
		// Each call goes through get(), so it uses the list held at that moment.
		return get().size();
	}

	@Override
	public T get(int index) {
		return get().get(index);
	}

	@Override
	public boolean add(T element) {
		// Goes to the list itself. If the list is Changeable and not Immutable, PropDefault
		// reports this as a same-instance change of the prop.
		return get().add(element);
	}

	@Override
	public void replace(Iterable<T> newContents) {
		get().replace(newContents);
	}

	@Override
	public Iterator<T> iterator() {
		// Iterates the list held when called. A later set of the prop does not affect this
		// iterator.
		return get().iterator();
	}
}
