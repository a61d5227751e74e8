package org.tornetro.view.info;

import org.tornetro.properties.Prop;

/**
 * An object with a {@link Severity}.
 */
public interface WithSeverity {

	/**
	 * @return {@link Prop} holding the severity, or null for none
	 */
	public Prop<Severity> severity();
}
