package org.tornetro.view.info;

import org.tornetro.properties.Prop;

/**
 * An object to which the user can attach a note.
 */
public interface Notable {

	/**
	 * @return {@link Prop} holding the note, or null for none
	 */
	public Prop<String> note();
}
