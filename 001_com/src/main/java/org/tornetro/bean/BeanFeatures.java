package org.tornetro.bean;

import java.util.List;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.ChangeableFeatures;

/**
 * The features of a {@link Bean}: its props, as well as those of any changeable
 */
public interface BeanFeatures extends ChangeableFeatures {

	/**
	 * Add a prop to the bean
	 * 
	 * @param prop the prop
	 * @return the prop
	 */
	public <P extends Prop<?>> P add(P prop);

	/**
	 * @return the props of the bean, in the order added
	 */
	public List<Prop<?>> getList();

}
