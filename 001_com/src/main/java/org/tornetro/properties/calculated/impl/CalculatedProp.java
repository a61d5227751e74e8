package org.tornetro.properties.calculated.impl;

import java.util.List;
import java.util.Map;

import org.tornetro.calculation.Calculation;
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
import org.tornetro.system.Props;

/**
 * Read-only {@link Prop} whose value comes from a {@link Calculation}. The value is cached and
 * recalculated on the first read after any source changes.
 * 
 * @param <T> the type of value
 */
public class CalculatedProp<T> implements Prop<T> {

	private final PropName<T> name;
	private final Calculation<T> calculation;
	private final ChangeableFeatures features;
	private T value;
	/**
	 * False at first, so the first get calculates.
	 */
	private boolean cacheValid = false;

	/**
	 * @param name the name
	 * @param calculation gives the value
	 */
	public CalculatedProp(PropName<T> name, Calculation<T> calculation) {
		this.name = name;
		this.calculation = calculation;
		this.features = new ChangeableFeaturesDefault(new InternalChangeImplementation() {
			@Override
			public Change internalChange(Changeable changeable, Change change,
					List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
				// A value is cached only if it was read since the last change. If it was not read,
				// invalidating is enough and the next get recalculates.
				boolean read = cacheValid;
				cacheValid = false;
				if (read && ChangeDefault.onlyContents(upstreamChanges.values())) {
					// Only the contents of the sources changed: the value is worked out again at
					// once, and while it is the same instance, only its contents changed
					T old = value;
					// Recalculated at once, so the result can be compared by identity with the old
					// value.
					value = calculation.calculate();
					cacheValid = true;
					return ChangeDefault.instance(false, value == old);
				}
				return ChangeDefault.instance(false, false);
			}
		}, this);
		for (Changeable source : calculation.getSources()) {
			source.features().addChangeableListener(this);
		}
	}

	@Override
	public ChangeableFeatures features() {
		return features;
	}

	@Override
	public T get() {
		Props.getPropSystem().getChangeSystem().prepareRead(this);
		try {
			if (!cacheValid) {
				value = calculation.calculate();
				cacheValid = true;
			}
			return value;
		} finally {
			Props.getPropSystem().getChangeSystem().concludeRead(this);
		}
	}

	@Override
	public void set(T value) {
		throw new ReadOnlyException("Calculated prop " + name + " cannot be set");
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
