package org.tornetro.view.impl;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.reference.Reference;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;

/**
 * Makes {@link LabelView}s of the named props of beans.
 */
public class LabelPropView {

	/**
	 * There are no instances; only the static factory is used.
	 */
	private LabelPropView() {
	}

	/**
	 * @param bean reference to the bean
	 * @param name name of the bean's prop
	 * @return a label showing the prop of whichever bean the reference holds
	 */
	public static LabelView create(Reference<? extends Bean> bean, PropName<?> name) {
		return new LabelView(PropViewFactoryEditable.propFor(bean, name));
	}
}
