package org.tornetro.properties.path.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornetro.info.PropEditability;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.properties.exception.ReadOnlyException;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.transformer.Transformer;

/**
 * {@link Prop} following a path of {@link PathStep}s from a root (or the value of a root prop)
 * through beans to a final prop, whose value it shows. It depends on every prop along the
 * path, and follows the path again whenever one of them changes.
 * 
 * @param <T> the type of value
 */
class PathProp<T> implements Prop<T> {

	private final PropName<T> name;
	private final Prop<?> rootProp;
	private final Object root;
	private final List<Transformer<Object, Prop<Object>>> steps;
	private final ValueProcessor<T> processor;
	private final ChangeableFeatures features;

	/** Props followed, each depended on */
	private List<Prop<?>> chain = new ArrayList<Prop<?>>();

	/** The final prop, null when the path is broken by a null value */
	private Prop<T> last;

	PathProp(Class<?> clazz, String name, Prop<?> rootProp, Object root,
			List<Transformer<Object, Prop<Object>>> steps, ValueProcessor<T> processor) {
		this.rootProp = rootProp;
		this.root = root;
		this.steps = steps;
		this.processor = processor;
		this.features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				// The old final prop and chain are kept before follow replaces them, to compare
				// with the new ones.
				Prop<T> oldLast = last;
				List<Prop<?>> oldChain = chain;
				follow();
				boolean contents = ChangeDefault.onlyContents(upstreamChanges.values());
				// Both lists are compared by identity, so a path now reaching different props
				// always counts as a change.
				if (sameProps(oldChain, chain) && !upstreamChanges.containsKey(last) && contents) {
					// Only the contents of values along the path changed, and the path still
					// reaches the same prop, which did not change: neither did this. A prop
					// along the path that was set or calculated anew still counts as a change.
					return null;
				}
				// The second argument is true only when the same final prop is still reached and
				// only contents changed.
				return ChangeDefault.instance(false, oldLast == last && contents);
			}
		}, this);
		// Followed once under the lock before the name is made, since makeName uses the final
		// prop's name.
		Props.acquire();
		try {
			follow();
		} finally {
			Props.release();
		}
		// With no name given the prop takes the name of the final prop reached now, or "path" when
		// the path does not reach one yet.
		this.name = makeName(clazz, name);
	}

	@SuppressWarnings("unchecked")
	private PropName<T> makeName(Class<?> clazz, String name) {
		if (name == null) {
			name = last != null ? last.getName().getString() : "path";
		}
		return PropName.create((Class<T>) clazz, name);
	}

	/**
	 * Follow the path from the root, depending on each prop found
	 */
	@SuppressWarnings("unchecked")
	private void follow() {
		List<Prop<?>> newChain = new ArrayList<Prop<?>>();
		Object current = root;
		if (rootProp != null) {
			newChain.add(rootProp);
			current = rootProp.get();
		}
		Prop<Object> prop = null;
		for (Transformer<Object, Prop<Object>> step : steps) {
			// A null value breaks the path: last becomes null, but the props reached so far stay
			// in the chain, so a change to them follows the path again.
			if (current == null) {
				prop = null;
				break;
			}
			prop = step.transform(current);
			// A step giving no prop also ends the path, with last null.
			if (prop == null) {
				break;
			}
			newChain.add(prop);
			current = prop.get();
		}
		// Listeners are moved only when the props differ; a prop in both chains is removed and
		// then added back.
		if (!sameProps(chain, newChain)) {
			// Depend on the props now along the path; the same props stay depended on as they are
			for (Prop<?> p : chain) {
				p.features().removeChangeableListener(this);
			}
			for (Prop<?> p : newChain) {
				p.features().addChangeableListener(this);
			}
		}
		chain = newChain;
		last = (Prop<T>) prop;
	}

	/**
	 * Identity and order both count: the same props in another order differ.
	 */
	private static boolean sameProps(List<Prop<?>> a, List<Prop<?>> b) {
		if (a.size() != b.size()) {
			return false;
		}
		for (int i = 0; i < a.size(); i++) {
			if (a.get(i) != b.get(i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	@Override
	public T get() {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			// A bean's prop may not exist yet when a path from the bean is built in its field
			// initialisers: follow again while the path does not reach a prop
			if (last == null) {
				follow();
			}
			return last == null ? null : last.get();
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	@Override
	public void set(T value) {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		try {
			// The value goes through the processor before the broken-path check, so anything the
			// processor throws comes first.
			T processed = processor.process(value);
			if (last == null) {
				// A broken path cannot be set, even when the processor would accept the value.
				throw new ReadOnlyException("Path of prop " + name + " does not reach a prop");
			}
			last.set(processed);
		} finally {
			Props.getPropSystem().getChangeSystem().concludeChange(this);
		}
	}

	@Override
	public PropName<T> getName() {
		return name;
	}

	@Override
	public PropEditability getEditability() {
		return processor.getEditability();
	}
}
