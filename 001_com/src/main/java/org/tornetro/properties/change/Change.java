package org.tornetro.properties.change;

/**
 * Describes a change of a {@link Changeable}
 */
public interface Change {

	/**
	 * @return true if the change started at this changeable, false if it was caused by a
	 *         change of a changeable it depends on
	 */
	public boolean initial();

	/**
	 * @return true if the changeable still holds the same instances (only their contents
	 *         changed), false if instances were replaced
	 */
	public boolean sameInstances();

	/**
	 * @return the type of change
	 */
	public ChangeType type();

	/**
	 * Combine this change with a later one of the same changeable
	 * 
	 * @param extension the later change
	 * @return the combined change, or null if the extension alone already describes it
	 */
	public Change extend(Change extension);

}
