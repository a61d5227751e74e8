package org.tornetro.properties.change;

/**
 * An object whose state can change, and which reports each change through its
 * {@link ChangeableFeatures} to its listeners and to the {@link Changeable}s that depend on it.
 */
public interface Changeable {

	/**
	 * @return the features that hold this changeable's listeners and metadata
	 */
	public ChangeableFeatures features();

}
