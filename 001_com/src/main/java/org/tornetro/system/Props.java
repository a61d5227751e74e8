package org.tornetro.system;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.BeanFeatures;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.CMapDefault;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.map.impl.MapPropDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.Values;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * The prop system and the ways of making props. Props made by "create" cannot be set, those
 * made by "editable" can; props of collections made by either can have their contents changed.
 */
public final class Props {

	/**
	 * One system for every prop made here, so they all share a single lock and a single batch of
	 * changes for listeners.
	 */
	private static final PropSystem PROP_SYSTEM = new PropSystem();

	private Props() {
	}

	/**
	 * @return the prop system
	 */
	public static PropSystem getPropSystem() {
		return PROP_SYSTEM;
	}

	/**
	 * Take the one lock of the prop system; changes made while it is held reach listeners
	 * when it is released. Always pair with {@link #release()} in a finally block.
	 */
	public static void acquire() {
		// Holds nest. Listeners hear of the changes only when the outermost hold is released.
		PROP_SYSTEM.getChangeSystem().acquire();
	}

	/**
	 * Release the lock taken by {@link #acquire()}
	 */
	public static void release() {
		// Listeners are called on this thread after the lock is let go, so they may change props
		// themselves and start a new batch.
		PROP_SYSTEM.getChangeSystem().release();
	}

	// Plain props

	/**
	 * @param name name of prop
	 * @param value the value, not null
	 * @return a read-only prop
	 */
	public static <T> Prop<T> create(String name, T value) {
		// The class in the prop's name is taken from the value itself. For a null value, use the
		// overload that takes a class.
		return new ChangeablePropDefault<T>(PropName.create(PropImmutable.classOf(value), name), value,
				ReadOnlyProcessor.<T>get());
	}

	/**
	 * @param name name of prop
	 * @param value the initial value, not null
	 * @param processor decides what happens to set values
	 * @return a prop
	 */
	public static <T> Prop<T> create(String name, T value, ValueProcessor<T> processor) {
		return new ChangeablePropDefault<T>(PropName.create(PropImmutable.classOf(value), name), value, processor);
	}

	/**
	 * @param clazz class of value (the type of the prop comes from where it is used)
	 * @param name name of prop
	 * @param value the value, an instance of the class or null
	 * @return a read-only prop
	 */
	@SuppressWarnings("unchecked")
	public static <T> Prop<T> create(Class<?> clazz, String name, Object value) {
		// The cast through Class<?> only satisfies the generics; nothing checks that the value is
		// an instance of the class or of T.
		return new ChangeablePropDefault<T>(PropName.create((Class<T>) (Class<?>) clazz, name), (T) value,
				ReadOnlyProcessor.<T>get());
	}

	/**
	 * @param name name of prop
	 * @param value the initial value, not null
	 * @return an editable prop
	 */
	public static <T> Prop<T> editable(String name, T value) {
		// Every value set is stored unchanged.
		return new ChangeablePropDefault<T>(PropName.create(PropImmutable.classOf(value), name), value,
				AcceptProcessor.<T>get());
	}

	/**
	 * @param clazz class of value (the type of the prop comes from where it is used)
	 * @param name name of prop
	 * @param value the initial value, an instance of the class or null
	 * @return an editable prop
	 */
	@SuppressWarnings("unchecked")
	public static <T> Prop<T> editable(Class<?> clazz, String name, Object value) {
		// As with create, nothing checks the value against the class.
		return new ChangeablePropDefault<T>(PropName.create((Class<T>) (Class<?>) clazz, name), (T) value,
				AcceptProcessor.<T>get());
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param value the initial value
	 * @return an editable prop, changing when the value's contents change
	 */
	public static <T extends Changeable> Prop<T> editableChangeable(Class<T> clazz, String name, T value) {
		return ChangeablePropDefault.editable(clazz, name, value);
	}

	/**
	 * @param name name of prop
	 * @param value initial value
	 * @param min least value
	 * @param max greatest value
	 * @return an editable prop clipping values to the range
	 */
	public static Prop<Double> ranged(String name, double value, double min, double max) {
		// Clipping up to min comes before clipping down to max. With min 0 and max 10, 15 gives 10
		// and -3 gives 0. If min were above max, every value would end at max: min 5, max 2 turns
		// 0 into 5 and then 2.
		return create(name, value, Values.composite(Arrays.asList(
				Values.clipMoreThanOrEqual(min), Values.clipLessThanOrEqual(max))));
	}

	/**
	 * @param name name of prop
	 * @param value initial value
	 * @param min least value
	 * @param max greatest value
	 * @return an editable prop clipping values to the range
	 */
	public static Prop<Integer> ranged(String name, int value, int min, int max) {
		// The ints are boxed to Integer, which gives the Comparable the clips need.
		return create(name, value, Values.composite(Arrays.asList(
				Values.clipMoreThanOrEqual(min), Values.clipLessThanOrEqual(max))));
	}

	// Collection props

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @return a prop of a new empty list, that cannot be set to another list
	 */
	public static <T> ListProp<T> createList(Class<T> clazz, String name) {
		return ListPropDefault.create(clazz, name);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param list the list
	 * @return a prop of the list, that cannot be set to another list
	 */
	public static <T> ListProp<T> createList(Class<T> clazz, String name, CList<T> list) {
		return ListPropDefault.create(clazz, name, list);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @return a prop of a new empty list, that can be set to another list
	 */
	public static <T> ListProp<T> editableList(Class<T> clazz, String name) {
		// Each call makes its own empty list; none is shared between props.
		return ListPropDefault.editable(clazz, name, new CListDefault<T>());
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param list the initial list
	 * @return a prop of the list, that can be set to another list
	 */
	public static <T> ListProp<T> editableList(Class<T> clazz, String name, CList<T> list) {
		return ListPropDefault.editable(clazz, name, list);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param set the set
	 * @return a prop of the set
	 */
	public static <T> SetProp<T> createSet(Class<T> clazz, String name, CSet<T> set) {
		return SetPropDefault.create(clazz, name, set);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @return a prop of a new empty set
	 */
	public static <T> SetProp<T> createSet(Class<T> clazz, String name) {
		return SetPropDefault.create(clazz, name);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @return a prop of a new empty set
	 */
	public static <T> SetProp<T> editableSet(Class<T> clazz, String name) {
		return SetPropDefault.create(clazz, name);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param set the initial set
	 * @return a prop of the set
	 */
	public static <T> SetProp<T> editableSet(Class<T> clazz, String name, CSet<T> set) {
		return SetPropDefault.create(clazz, name, set);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <K, V> PropName<CMap<K, V>> mapName(String name) {
		// The name holds the raw CMap class, so the key and value classes are not in it. The cast
		// through the raw type gives the name its generic type.
		return (PropName<CMap<K, V>>) (PropName) PropName.create(CMap.class, name);
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param name name of prop
	 * @return a prop of a new empty map, that cannot be set to another map
	 */
	public static <K, V> Prop<CMap<K, V>> createMap(Class<K> keyClass, Class<V> valueClass, String name) {
		// Each call makes its own empty map.
		return createMap(keyClass, valueClass, name, new CMapDefault<K, V>());
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param name name of prop
	 * @param map the map
	 * @return a prop of the map, that cannot be set to another map
	 */
	public static <K, V> Prop<CMap<K, V>> createMap(Class<K> keyClass, Class<V> valueClass, String name, CMap<K, V> map) {
		// The prop can't be set to another map, but the map's contents can still change.
		return new ChangeablePropDefault<CMap<K, V>>(Props.<K, V>mapName(name), map, ReadOnlyProcessor.<CMap<K, V>>get());
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param name name of prop
	 * @return a prop of a new empty map, that can be set to another map
	 */
	public static <K, V> Prop<CMap<K, V>> editableMap(Class<K> keyClass, Class<V> valueClass, String name) {
		return editableMap(keyClass, valueClass, name, new CMapDefault<K, V>());
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param name name of prop
	 * @param map the initial map
	 * @return a prop of the map, that can be set to another map
	 */
	public static <K, V> Prop<CMap<K, V>> editableMap(Class<K> keyClass, Class<V> valueClass, String name, CMap<K, V> map) {
		return new ChangeablePropDefault<CMap<K, V>>(Props.<K, V>mapName(name), map, AcceptProcessor.<CMap<K, V>>get());
	}

	// Calculated props

	/**
	 * @param sources the sources of the calculation
	 * @return a builder of a calculation
	 */
	public static BuildCalculation calculationOn(Changeable... sources) {
		return BuildCalculation.on(sources);
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param calculation gives the value
	 * @return a read-only prop recalculated when a source changes
	 */
	@SuppressWarnings("unchecked")
	public static <T> Prop<T> calculated(Class<? super T> clazz, String name, Calculation<T> calculation) {
		// The class may be a supertype of T, as for a generic value. The cast only types the name
		// on T.
		return new CalculatedProp<T>(PropName.create((Class<T>) (Class<?>) clazz, name), calculation);
	}

	/**
	 * @param clazz class of value
	 * @param name name of prop
	 * @param sources the sources of the calculation
	 * @return a builder of the prop, see {@link CalculatedPropBuilder#returning(Source)}
	 */
	public static <T> CalculatedPropBuilder<T> calculated(Class<? super T> clazz, String name, Changeable... sources) {
		// No bean is given, so the built prop is not added to one.
		return new CalculatedPropBuilder<T>(clazz, name, sources, null);
	}

	/**
	 * @param name name of prop
	 * @param calculation gives the value
	 * @return a read-only prop recalculated when a source changes
	 */
	public static Prop<Boolean> calculatedBoolean(String name, Calculation<Boolean> calculation) {
		return calculated(Boolean.class, name, calculation);
	}

	/**
	 * @param name name of prop
	 * @param calculation gives the value
	 * @return a read-only prop recalculated when a source changes
	 */
	public static Prop<String> calculatedString(String name, Calculation<String> calculation) {
		return calculated(String.class, name, calculation);
	}

	/**
	 * @param name name of prop
	 * @param calculation gives the value
	 * @return a read-only prop recalculated when a source changes
	 */
	public static Prop<Integer> calculatedInteger(String name, Calculation<Integer> calculation) {
		return calculated(Integer.class, name, calculation);
	}

	/**
	 * @param name name of prop
	 * @param calculation gives the value
	 * @return a read-only prop recalculated when a source changes
	 */
	public static Prop<Double> calculatedDouble(String name, Calculation<Double> calculation) {
		return calculated(Double.class, name, calculation);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param calculation gives the contents
	 * @return a read-only prop of a list recalculated when a source changes; its list is
	 *         a {@link CList}, and the prop serves as a prop of either
	 */
	@SuppressWarnings("rawtypes")
	public static <T> ListProp calculatedList(Class<T> clazz, String name, Calculation<List<T>> calculation) {
		// It is returned raw so that callers can use it as a prop of a List or of a CList.
		return ListPropDefault.calculated(clazz, name, calculation);
	}

	/**
	 * @param clazz class of elements
	 * @param name name of prop
	 * @param sources the sources of the calculation
	 * @return a builder of the prop, see {@link CalculatedListPropBuilder#returning(Source)}
	 */
	public static <T> CalculatedListPropBuilder<T> calculatedListOn(Class<T> clazz, String name, Changeable... sources) {
		return new CalculatedListPropBuilder<T>(clazz, name, sources, null);
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param name name of prop
	 * @param calculation gives the contents
	 * @return a read-only prop of a map recalculated when a source changes
	 */
	public static <K, V> Prop<CMap<K, V>> calculatedMap(Class<K> keyClass, Class<V> valueClass, String name,
			Calculation<Map<K, V>> calculation) {
		return MapPropDefault.calculated(keyClass, valueClass, name, calculation);
	}

	/**
	 * @param clazz the class
	 * @param name name of prop
	 * @param source the prop filtered
	 * @return a read-only prop with the value of the source when it is an instance of the
	 *         class, null otherwise
	 */
	public static <T> Prop<T> classFiltered(final Class<T> clazz, String name, final Prop<?> source) {
		return new CalculatedProp<T>(PropName.create(clazz, name), new Calculation<T>() {
			@Override
			public T calculate() {
				Object value = source.get();
				// isInstance is false for null, so a null source value reads as null. The cast
				// comes only after the test.
				return clazz.isInstance(value) ? clazz.cast(value) : null;
			}

			@Override
			public Set<? extends Changeable> getSources() {
				// The filtered prop is the only source, so the value is worked out again whenever
				// it changes.
				return Collections.singleton(source);
			}
		});
	}

	/**
	 * @param sources the sources of the task
	 * @return a builder of a task run when a source changes
	 */
	public static BuildTask taskOn(Changeable... sources) {
		return BuildTask.on(sources);
	}

	// Path props, see PathPropBuilder

	/** @see PathPropBuilder#from(Class, Object) */
	public static <T, R> PathPropBuilder<T, R> from(Class<T> clazz, R root) {
		return PathPropBuilder.from(clazz, root);
	}

	/** @see PathPropBuilder#from(Class, String, Object, ValueProcessor) */
	public static <T, R> PathPropBuilder<T, R> from(Class<T> clazz, String name, R root, ValueProcessor<T> processor) {
		return PathPropBuilder.from(clazz, name, root, processor);
	}

	/** @see PathPropBuilder#editableFrom(Class, Object) */
	public static <T, R> PathPropBuilder<T, R> editableFrom(Class<T> clazz, R root) {
		return PathPropBuilder.editableFrom(clazz, root);
	}

	/** @see PathPropBuilder#fromRef(Class, Reference) */
	public static <T, R> PathPropBuilder<T, R> fromRef(Class<T> clazz, Reference<? extends R> ref) {
		return PathPropBuilder.fromRef(clazz, ref);
	}

	/** @see PathPropBuilder#editableFromRef(Class, Reference) */
	public static <T, R> PathPropBuilder<T, R> editableFromRef(Class<T> clazz, Reference<? extends R> ref) {
		return PathPropBuilder.editableFromRef(clazz, ref);
	}

	/** @see PathPropBuilder#listFrom(Class, Object) */
	public static <T, R> PathPropBuilder<CList<T>, R> listFrom(Class<T> clazz, R root) {
		return PathPropBuilder.listFrom(clazz, root);
	}

	/** @see PathPropBuilder#editableListFrom(Class, Object) */
	public static <T, R> PathPropBuilder<CList<T>, R> editableListFrom(Class<T> clazz, R root) {
		return PathPropBuilder.editableListFrom(clazz, root);
	}

	/** @see PathPropBuilder#listFromRef(Class, Reference) */
	public static <T, R> PathPropBuilder<CList<T>, R> listFromRef(Class<T> clazz, Reference<? extends R> ref) {
		return PathPropBuilder.listFromRef(clazz, ref);
	}

	/** @see PathPropBuilder#editableListFromRef(Class, Reference) */
	public static <T, R> PathPropBuilder<CList<T>, R> editableListFromRef(Class<T> clazz, Reference<? extends R> ref) {
		return PathPropBuilder.editableListFromRef(clazz, ref);
	}

	/** @see PathPropBuilder#mapFrom(Class, Class, Object) */
	public static <K, V, R> PathPropBuilder<CMap<K, V>, R> mapFrom(Class<K> keyClass, Class<V> valueClass, R root) {
		return PathPropBuilder.mapFrom(keyClass, valueClass, root);
	}

	/**
	 * Builds a read-only calculated prop from its sources and a {@link Source} of its value
	 * 
	 * @param <T> the type of value
	 */
	public static class CalculatedPropBuilder<T> {
		private final Class<? super T> clazz;
		private final String name;
		private final Changeable[] sources;
		private final BeanFeatures bean;

		/**
		 * @param clazz class of value
		 * @param name name of prop
		 * @param sources sources of the calculation
		 * @param bean features of the bean the prop is added to, or null
		 */
		public CalculatedPropBuilder(Class<? super T> clazz, String name, Changeable[] sources, BeanFeatures bean) {
			this.clazz = clazz;
			this.name = name;
			this.sources = sources;
			this.bean = bean;
		}

		/**
		 * @param source gives the value; null when it has no instance
		 * @return the prop
		 */
		public Prop<T> returning(Source<T> source) {
			// Each call builds a new prop, so calling twice gives two separate props.
			Prop<T> prop = calculated(clazz, name, BuildCalculation.on(sources).returning(source));
			// With a bean, the prop returned is the one that bean.add gives back.
			return bean == null ? prop : bean.add(prop);
		}
	}

	/**
	 * Builds a read-only calculated prop of a list from its sources and a {@link Source} of its
	 * contents
	 * 
	 * @param <T> the type of elements
	 */
	public static class CalculatedListPropBuilder<T> {
		private final Class<T> clazz;
		private final String name;
		private final Changeable[] sources;
		private final BeanFeatures bean;

		/**
		 * @param clazz class of elements
		 * @param name name of prop
		 * @param sources sources of the calculation
		 * @param bean features of the bean the prop is added to, or null
		 */
		public CalculatedListPropBuilder(Class<T> clazz, String name, Changeable[] sources, BeanFeatures bean) {
			this.clazz = clazz;
			this.name = name;
			this.sources = sources;
			this.bean = bean;
		}

		/**
		 * @param source gives the contents; empty when it has no instance
		 * @return the prop, of a {@link CList} that serves as a prop of either
		 */
		@SuppressWarnings("rawtypes")
		public ListProp returning(final Source<List<T>> source) {
			ListProp prop = ListPropDefault.calculated(clazz, name, BuildCalculation.on(sources).returning(new Source<List<T>>() {
				@Override
				public List<T> get() {
					// A null list and a missing instance both give an empty list, so this source
					// never yields null. Other exceptions pass through.
					try {
						List<T> list = source.get();
						return list == null ? Collections.<T>emptyList() : list;
					} catch (NoInstanceAvailableException e) {
						return Collections.<T>emptyList();
					}
				}
			}));
			return bean == null ? prop : bean.add(prop);
		}
	}
}
