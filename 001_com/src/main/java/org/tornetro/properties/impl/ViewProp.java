package org.tornetro.properties.impl;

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

/**
 * Read-only {@link Prop} showing the value of another prop
 * 
 * @param <T> the type of value
 */
public class ViewProp<T> implements Prop<T> {

	private final PropName<T> name;
	private final Prop<? extends T> core;
	private final ChangeableFeatures features;

	/**
	 * @param name the name of the view
	 * @param core the prop viewed
	 */
	public ViewProp(PropName<T> name, Prop<? extends T> core) {
		this.name = name;
		this.core = core;
		this.features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				// The view's change is always consequent, and passes on whether the core kept its
				// instances.
				return ChangeDefault.instance(false, change.sameInstances());
			}
		}, this);
		// A plain dependent: the core holds the view strongly only while something follows the
		// view, so an unused view can be collected.
		core.features().addChangeableListener(this);
	}

	/**
	 * @param name name of the view
	 * @param core the prop viewed
	 * @return a read-only prop following the core
	 */
	public static <T> ViewProp<T> unmodifiableProp(String name, Prop<T> core) {
		// The view uses the core's prop class under its own name.
		return new ViewProp<T>(PropName.create(core.getName().getPropClass(), name), core);
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	@Override
	public T get() {
		// There is no stored value; every read goes to the core.
		return core.get();
	}

	@Override
	public void set(T value) {
		// Refuses every set, whatever the core's editability.
		throw new ReadOnlyException("Prop " + name + " is a read-only view");
	}

	@Override
	public PropName<T> getName() {
		return name;
	}

	@Override
	public PropEditability getEditability() {
		return PropEditability.READ_ONLY;
	}
}
