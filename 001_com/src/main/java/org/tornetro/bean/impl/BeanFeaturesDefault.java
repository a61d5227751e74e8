package org.tornetro.bean.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.tornetro.bean.Bean;
import org.tornetro.bean.BeanFeatures;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.impl.ChangeDefault;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;
import org.tornetro.properties.change.impl.InternalChangeImplementation;

/**
 * Default {@link BeanFeatures}: the bean depends on each of its props
 */
public class BeanFeaturesDefault extends ChangeableFeaturesDefault implements BeanFeatures {

	/**
	 * Ignores which prop changed and how. Every prop change yields the same change of the bean.
	 */
	private static final InternalChangeImplementation SAME_INSTANCE = new InternalChangeImplementation() {
		@Override
		public Change internalChange(Changeable changeable, Change change,
				List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
			return ChangeDefault.instance(false, true);
		}
	};

	private final Bean bean;
	private final List<Prop<?>> props = new ArrayList<Prop<?>>();

	/**
	 * @param bean the bean
	 * @param internalChangeImplementation works out the bean's change from changes of its props
	 */
	public BeanFeaturesDefault(Bean bean, InternalChangeImplementation internalChangeImplementation) {
		super(internalChangeImplementation, bean);
		this.bean = bean;
	}

	/**
	 * @param bean the bean, which changes (with the same instances) when any prop changes
	 */
	public BeanFeaturesDefault(Bean bean) {
		this(bean, SAME_INSTANCE);
	}

	@Override
	public <P extends Prop<?>> P add(P prop) {
		// Adding the same prop twice lists it twice.
		props.add(prop);
		// A change of this prop now reaches the bean.
		prop.features().addChangeableListener(bean);
		return prop;
	}

	@Override
	public List<Prop<?>> getList() {
		// A read-only view, so later adds show up in a list already handed out.
		return Collections.unmodifiableList(props);
	}
}
