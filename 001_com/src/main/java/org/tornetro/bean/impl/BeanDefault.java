package org.tornetro.bean.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.bean.BeanFeatures;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.impl.ViewProp;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.system.Props;

/**
 * Base of beans: the bean's props are made in its constructor through these methods, which
 * add each prop to the bean's features. See {@link Props} for what each kind of prop does.
 */
public class BeanDefault implements Bean {

	/**
	 * Built with this bean, so every prop added through it has the bean listening for the prop's
	 * changes.
	 */
	private final BeanFeatures features = new BeanFeaturesDefault(this);

	@Override
	public BeanFeatures features() {
		return features;
	}

	/**
	 * @param prop a prop to add to the bean
	 * @return the prop
	 */
	protected <P extends Prop<?>> P addProp(P prop) {
		// Every prop creator below ends here, so props are added to the features in the order the
		// constructor makes them.
		return features.add(prop);
	}

	/** @see Props#create(String, Object) */
	protected <T> Prop<T> create(String name, T value) {
		return addProp(Props.create(name, value));
	}

	/** @see Props#create(String, Object, ValueProcessor) */
	protected <T> Prop<T> create(String name, T value, ValueProcessor<T> processor) {
		return addProp(Props.create(name, value, processor));
	}

	/** @see Props#create(Class, String, Object) */
	protected <T> Prop<T> create(Class<?> clazz, String name, Object value) {
		// The value is taken as Object, so the compiler does not check that it matches T.
		return addProp(Props.<T>create(clazz, name, value));
	}

	/**
	 * @param clazz class of value, a superclass of the other prop's
	 * @param name name of prop
	 * @param prop another prop
	 * @return a read-only prop showing the value of the other prop as its superclass
	 */
	protected <S> Prop<S> createSuper(Class<S> clazz, String name, Prop<? extends S> prop) {
		// Only the view is added to this bean. The other prop is not.
		return addProp(new ViewProp<S>(PropName.create(clazz, name), prop));
	}

	/** @see Props#create(Class, String, Object) */
	protected <T extends Enum<T>> Prop<T> createEnum(Class<T> clazz, String name, T value) {
		return addProp(Props.<T>create(clazz, name, value));
	}

	/** @see Props#create(Class, String, Object) */
	protected <T extends Changeable> Prop<T> createChangeableProp(Class<T> clazz, String name, T value) {
		return addProp(Props.<T>create(clazz, name, value));
	}

	/** @see Props#editable(String, Object) */
	protected <T> Prop<T> editable(String name, T value) {
		return addProp(Props.editable(name, value));
	}

	/** @see Props#editable(Class, String, Object) */
	protected <T> Prop<T> editable(Class<?> clazz, String name, Object value) {
		return addProp(Props.<T>editable(clazz, name, value));
	}

	/** @see Props#editable(Class, String, Object) */
	protected <T extends Enum<T>> Prop<T> editableEnum(Class<T> clazz, String name, T value) {
		return addProp(Props.<T>editable(clazz, name, value));
	}

	/** @see Props#editable(Class, String, Object) */
	protected <T extends Bean> Prop<T> editableBean(Class<T> clazz, String name, T value) {
		return addProp(Props.<T>editable(clazz, name, value));
	}

	/** @see Props#ranged(String, double, double, double) */
	protected Prop<Double> ranged(String name, double value, double min, double max) {
		return addProp(Props.ranged(name, value, min, max));
	}

	/** @see Props#ranged(String, int, int, int) */
	protected Prop<Integer> ranged(String name, int value, int min, int max) {
		return addProp(Props.ranged(name, value, min, max));
	}

	/** @see Props#createList(Class, String) */
	protected <T> ListProp<T> createList(Class<T> clazz, String name) {
		return addProp(Props.createList(clazz, name));
	}

	/** @see Props#createList(Class, String, CList) */
	protected <T> ListProp<T> createList(Class<T> clazz, String name, CList<T> list) {
		return addProp(Props.createList(clazz, name, list));
	}

	/** @see Props#editableList(Class, String) */
	protected <T> ListProp<T> editableList(Class<T> clazz, String name) {
		return addProp(Props.editableList(clazz, name));
	}

	/** @see Props#editableList(Class, String, CList) */
	protected <T> ListProp<T> editableList(Class<T> clazz, String name, CList<T> list) {
		return addProp(Props.editableList(clazz, name, list));
	}

	/** @see Props#editableSet(Class, String) */
	protected <T> SetProp<T> editableSet(Class<T> clazz, String name) {
		return addProp(Props.editableSet(clazz, name));
	}

	/** @see Props#createMap(Class, Class, String) */
	protected <K, V> Prop<CMap<K, V>> createMap(Class<K> keyClass, Class<V> valueClass, String name) {
		return addProp(Props.createMap(keyClass, valueClass, name));
	}

	/** @see Props#createMap(Class, Class, String, CMap) */
	protected <K, V> Prop<CMap<K, V>> createMap(Class<K> keyClass, Class<V> valueClass, String name, CMap<K, V> map) {
		return addProp(Props.createMap(keyClass, valueClass, name, map));
	}

	/** @see Props#editableMap(Class, Class, String) */
	protected <K, V> Prop<CMap<K, V>> editableMap(Class<K> keyClass, Class<V> valueClass, String name) {
		return addProp(Props.editableMap(keyClass, valueClass, name));
	}

	/** @see Props#editableMap(Class, Class, String, CMap) */
	protected <K, V> Prop<CMap<K, V>> editableMap(Class<K> keyClass, Class<V> valueClass, String name, CMap<K, V> map) {
		return addProp(Props.editableMap(keyClass, valueClass, name, map));
	}

	/** @see Props#calculated(Class, String, Changeable...) */
	protected <T> Props.CalculatedPropBuilder<T> calculated(Class<? super T> clazz, String name, Changeable... sources) {
		// The builder gets the features rather than a prop, so this call adds nothing to the bean
		// by itself.
		return new Props.CalculatedPropBuilder<T>(clazz, name, sources, features);
	}

	/** @see Props#calculated(Class, String, Calculation) */
	protected <T> Prop<T> calculated(Class<? super T> clazz, String name, Calculation<T> calculation) {
		return addProp(Props.calculated(clazz, name, calculation));
	}

	/** @see Props#calculatedListOn(Class, String, Changeable...) */
	protected <T> Props.CalculatedListPropBuilder<T> calculatedListOn(Class<T> clazz, String name, Changeable... sources) {
		// As with calculated, this call adds nothing to the bean by itself.
		return new Props.CalculatedListPropBuilder<T>(clazz, name, sources, features);
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param calculation calculates the value from the sources, in the order given
	 * @param sources the sources
	 * @return a read-only prop recalculated when a source changes
	 */
	@SafeVarargs
	protected final <S extends Changeable, T> Prop<T> listCalculated(Class<T> clazz, String name,
			final ListCalculation<? super S, T> calculation, S... sources) {
		// The list keeps the sources' order and any repeats for the calculation.
		final List<S> list = Collections.unmodifiableList(java.util.Arrays.asList(sources));
		// This set, not the list, is what getSources reports.
		final Set<S> set = Collections.unmodifiableSet(new IdentityHashSet<S>(list));
		return addProp(new CalculatedProp<T>(PropName.create(clazz, name), new Calculation<T>() {
			@Override
			public T calculate() {
				// A fresh copy on each call, so a calculation that alters its argument does not
				// alter the stored sources.
				return calculation.calculate(new ArrayList<S>(list));
			}

			@Override
			public Set<? extends Changeable> getSources() {
				return set;
			}
		}));
	}
}
