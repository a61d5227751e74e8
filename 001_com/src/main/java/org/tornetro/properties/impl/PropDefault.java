package org.tornetro.properties.impl;

import java.util.List;
import java.util.Map;

import org.tornetro.info.PropEditability;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.Immutable;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.system.Props;

/**
 * {@link Prop} holding a value, set through a {@link ValueProcessor}. When the value is
 * {@link Changeable} (and not {@link Immutable}) a change of its contents is a change of the
 * prop, with the same instance.
 * 
 * @param <T> the type of value
 */
public class PropDefault<T> implements Prop<T> {

	private final PropName<T> name;
	private final ValueProcessor<T> processor;
	private final ChangeableFeatures features;
	private T value;

	/**
	 * @param name the name
	 * @param value the initial value
	 * @param processor decides what happens to set values
	 */
	public PropDefault(PropName<T> name, T value, ValueProcessor<T> processor) {
		this.name = name;
		this.processor = processor;
		// Any upstream change reaches this prop only through the contents of its value, so it is
		// reported as consequent with the same instance, whatever that change was.
		this.features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				return ChangeDefault.instance(false, true);
			}
		}, this);
		this.value = value;
		// Registers as a plain dependent of the initial value, so changes to its contents reach
		// this prop.
		listen(value, true);
	}

	private void listen(Object target, boolean start) {
		// Immutable values never change, so they are not listened to.
		if (target instanceof Changeable && !(target instanceof Immutable)) {
			if (start) {
				((Changeable) target).features().addChangeableListener(this);
			} else {
				((Changeable) target).features().removeChangeableListener(this);
			}
		}
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	@Override
	public T get() {
		// Every read is bracketed by prepareRead and concludeRead, even when it only returns the
		// field.
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			return value;
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	@Override
	public void set(T newValue) {
		Props.getPropSystem().getChangeSystem().prepareChange(this);
		try {
			// Processing comes first, so a refused value leaves the old value and its listening
			// untouched.
			T processed = processor.process(newValue);
			// Stops listening to the old value before replacing it, so its later changes no longer
			// reach this prop.
			listen(value, false);
			value = processed;
			listen(value, true);
			// Always reported as initial with new instances, even when the processed value is the
			// old one.
			Props.getPropSystem().getChangeSystem().propagateChange(this, ChangeDefault.instance(true, false));
		} finally {
			// In finally, so every prepareChange is paired even when processing throws.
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

	@Override
	public String toString() {
		return "Prop " + name + " = " + value;
	}
}
