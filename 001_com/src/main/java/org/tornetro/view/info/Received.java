package org.tornetro.view.info;

import org.joda.time.DateTime;

import org.tornetro.properties.Prop;

/**
 * An object that records when it was received.
 */
public interface Received {

	/**
	 * @return {@link Prop} holding the reception time
	 */
	public Prop<DateTime> receptionTime();
}
