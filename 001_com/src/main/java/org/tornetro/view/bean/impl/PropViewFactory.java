package org.tornetro.view.bean.impl;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.JView;

/**
 * Makes views of the named props of beans.
 */
public interface PropViewFactory {

	/**
	 * @param bean reference to the bean
	 * @param name name of the bean's prop
	 * @return a view of the prop of whichever bean the reference holds
	 */
	public <T> JView viewFor(Reference<? extends Bean> bean, PropName<T> name);

	/**
	 * @param bean reference to the bean
	 * @param name name of the bean's prop
	 * @param locked lock prop: no editing while it holds true; may be null
	 * @return a view of the prop of whichever bean the reference holds
	 */
	public <T> JView viewFor(Reference<? extends Bean> bean, PropName<T> name, Prop<Boolean> locked);
}
