package org.tornetro.view.info;

import java.awt.Color;

import org.tornetro.properties.Prop;

/**
 * An object shown in a colour of its own.
 */
public interface Colored {

	/**
	 * @return {@link Prop} holding the colour
	 */
	public Prop<Color> color();
}
