package org.tornetro.properties.path.impl;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.CSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.transformer.PathStep;
import org.tornetro.transformer.Transformer;

/**
 * Builds props that follow a path of {@link PathStep}s, for example
 * {@code PathPropBuilder.fromRef(Run.class, model).via(Project.toExperiment).to(Experiment.toRun)}.
 * The "from" builders start at a fixed root, the "fromRef" builders at the value of a
 * reference, which they follow as it changes. Props of the "editable" builders set the final
 * prop of the path; the others are read-only. Each step is applied to whatever the step
 * before reached, so a step may be given for a supertype of the type reached, or for a type
 * only known at run time (as from a reference to a prop of unknown type).
 * 
 * @param <T> the type of value of the prop built
 * @param <R> the type reached so far along the path
 */
public class PathPropBuilder<T, R> {

	/**
	 * Fields are final and via and to copy the step list, so one builder can be branched into
	 * several paths without them sharing steps.
	 */
	private final Class<?> clazz;
	private final String name;
	private final Prop<?> rootProp;
	private final Object root;
	private final List<Transformer<Object, Prop<Object>>> steps;
	private final ValueProcessor<T> processor;

	private PathPropBuilder(Class<?> clazz, String name, Prop<?> rootProp, Object root,
			List<Transformer<Object, Prop<Object>>> steps, ValueProcessor<T> processor) {
		this.clazz = clazz;
		this.name = name;
		this.rootProp = rootProp;
		this.root = root;
		this.steps = steps;
		this.processor = processor;
	}

	private static <T, R> PathPropBuilder<T, R> start(Class<?> clazz, String name, Object root,
			ValueProcessor<T> processor) {
		return new PathPropBuilder<T, R>(clazz, name, null, root,
				new ArrayList<Transformer<Object, Prop<Object>>>(), processor);
	}

	private static <T, R> PathPropBuilder<T, R> startRef(Class<?> clazz, String name,
			Reference<? extends R> ref, ValueProcessor<T> processor) {
		// Only ref.value() is kept: the path follows that prop's value as it changes, not the
		// reference object.
		return new PathPropBuilder<T, R>(clazz, name, ref.value(), null,
				new ArrayList<Transformer<Object, Prop<Object>>>(), processor);
	}

	/**
	 * @param step the next step of the path
	 * @return a builder continuing from the end of the step
	 */
	@SuppressWarnings("unchecked")
	public <S> PathPropBuilder<T, S> via(Transformer<?, ? extends Prop<S>> step) {
		List<Transformer<Object, Prop<Object>>> newSteps = new ArrayList<Transformer<Object, Prop<Object>>>(steps);
		// Unchecked cast: a step given for a type the path does not reach fails with a
		// ClassCastException only when the path is followed.
		newSteps.add((Transformer<Object, Prop<Object>>) (Transformer<?, ?>) step);
		return new PathPropBuilder<T, S>(clazz, name, rootProp, root, newSteps, processor);
	}

	/**
	 * @param step the last step of the path, to the prop whose value is shown
	 * @return the prop
	 */
	@SuppressWarnings("unchecked")
	public Prop<T> to(Transformer<?, ? extends Prop<T>> step) {
		List<Transformer<Object, Prop<Object>>> newSteps = new ArrayList<Transformer<Object, Prop<Object>>>(steps);
		newSteps.add((Transformer<Object, Prop<Object>>) (Transformer<?, ?>) step);
		// Each call builds a new, independent prop over a copy of the steps.
		return new PathProp<T>(clazz, name, rootProp, root, newSteps, processor);
	}

	/**
	 * @param step the last step of the path, to the prop whose value is shown
	 * @return a reference to the prop
	 */
	public Reference<T> toRef(Transformer<?, ? extends Prop<T>> step) {
		// Wraps the prop built by to, so every call also builds a new prop.
		return ReferenceDefault.create(to(step));
	}

	/**
	 * @param clazz class of the value
	 * @param root the start of the path
	 * @return a builder of a read-only prop
	 */
	public static <T, R> PathPropBuilder<T, R> from(Class<T> clazz, R root) {
		// With no name, the prop is named after the final prop it reaches when built, or "path".
		return start(clazz, null, root, ReadOnlyProcessor.<T>get());
	}

	/**
	 * @param clazz class of the value
	 * @param name name of the prop
	 * @param root the start of the path
	 * @param processor decides what happens to set values
	 * @return a builder
	 */
	public static <T, R> PathPropBuilder<T, R> from(Class<T> clazz, String name, R root, ValueProcessor<T> processor) {
		// The processor decides the editability and what a set value becomes before it reaches the
		// final prop.
		return start(clazz, name, root, processor);
	}

	/**
	 * @param clazz class of the value
	 * @param root the start of the path
	 * @return a builder of an editable prop
	 */
	public static <T, R> PathPropBuilder<T, R> editableFrom(Class<T> clazz, R root) {
		// Values set are accepted and passed to the final prop of the path.
		return start(clazz, null, root, AcceptProcessor.<T>get());
	}

	/**
	 * @param clazz class of the value
	 * @param ref the path starts at its value
	 * @return a builder of a read-only prop
	 */
	public static <T, R> PathPropBuilder<T, R> fromRef(Class<T> clazz, Reference<? extends R> ref) {
		// Read-only; the path restarts whenever the reference's value changes.
		return startRef(clazz, null, ref, ReadOnlyProcessor.<T>get());
	}

	/**
	 * @param clazz class of the value
	 * @param name name of the prop
	 * @param ref the path starts at its value
	 * @param processor decides what happens to set values
	 * @return a builder
	 */
	public static <T, R> PathPropBuilder<T, R> fromRef(Class<T> clazz, String name, Reference<? extends R> ref,
			ValueProcessor<T> processor) {
		return startRef(clazz, name, ref, processor);
	}

	/**
	 * @param clazz class of the value
	 * @param ref the path starts at its value
	 * @return a builder of an editable prop
	 */
	public static <T, R> PathPropBuilder<T, R> editableFromRef(Class<T> clazz, Reference<? extends R> ref) {
		return startRef(clazz, null, ref, AcceptProcessor.<T>get());
	}

	/**
	 * @param clazz class of the list elements
	 * @param root the start of the path
	 * @return a builder of a read-only prop of a list
	 */
	public static <T, R> PathPropBuilder<CList<T>, R> listFrom(Class<T> clazz, R root) {
		// The prop is named with class CList itself, since CList.class cannot carry T.
		return start(CList.class, null, root, ReadOnlyProcessor.<CList<T>>get());
	}

	/**
	 * @param clazz class of the list elements
	 * @param root the start of the path
	 * @return a builder of an editable prop of a list
	 */
	public static <T, R> PathPropBuilder<CList<T>, R> editableListFrom(Class<T> clazz, R root) {
		return start(CList.class, null, root, AcceptProcessor.<CList<T>>get());
	}

	/**
	 * @param clazz class of the list elements
	 * @param ref the path starts at its value
	 * @return a builder of a read-only prop of a list
	 */
	public static <T, R> PathPropBuilder<CList<T>, R> listFromRef(Class<T> clazz, Reference<? extends R> ref) {
		return startRef(CList.class, null, ref, ReadOnlyProcessor.<CList<T>>get());
	}

	/**
	 * @param clazz class of the list elements
	 * @param name name of the prop
	 * @param ref the path starts at its value
	 * @param processor decides what happens to set values
	 * @return a builder
	 */
	public static <T, R> PathPropBuilder<CList<T>, R> listFromRef(Class<T> clazz, String name,
			Reference<? extends R> ref, ValueProcessor<CList<T>> processor) {
		return startRef(CList.class, name, ref, processor);
	}

	/**
	 * @param clazz class of the list elements
	 * @param ref the path starts at its value
	 * @return a builder of an editable prop of a list
	 */
	public static <T, R> PathPropBuilder<CList<T>, R> editableListFromRef(Class<T> clazz, Reference<? extends R> ref) {
		return startRef(CList.class, null, ref, AcceptProcessor.<CList<T>>get());
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param root the start of the path
	 * @return a builder of a read-only prop of a map
	 */
	public static <K, V, R> PathPropBuilder<CMap<K, V>, R> mapFrom(Class<K> keyClass, Class<V> valueClass, R root) {
		// The prop is named with class CMap itself, since CMap.class cannot carry K and V.
		return start(CMap.class, null, root, ReadOnlyProcessor.<CMap<K, V>>get());
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param ref the path starts at its value
	 * @return a builder of a read-only prop of a map
	 */
	public static <K, V, R> PathPropBuilder<CMap<K, V>, R> mapFromRef(Class<K> keyClass, Class<V> valueClass,
			Reference<? extends R> ref) {
		return startRef(CMap.class, null, ref, ReadOnlyProcessor.<CMap<K, V>>get());
	}

	/**
	 * @param keyClass class of keys
	 * @param valueClass class of values
	 * @param ref the path starts at its value
	 * @return a builder of an editable prop of a map
	 */
	public static <K, V, R> PathPropBuilder<CMap<K, V>, R> editableMapFromRef(Class<K> keyClass, Class<V> valueClass,
			Reference<? extends R> ref) {
		return startRef(CMap.class, null, ref, AcceptProcessor.<CMap<K, V>>get());
	}

	/**
	 * @param clazz class of the set elements
	 * @param ref the path starts at its value
	 * @return a builder of an editable prop of a set
	 */
	public static <T, R> PathPropBuilder<CSet<T>, R> editableSetFromRef(Class<T> clazz, Reference<? extends R> ref) {
		// Values set replace the set held by the final prop of the path.
		return startRef(CSet.class, null, ref, AcceptProcessor.<CSet<T>>get());
	}
}
