package org.tornetro.view;

/**
 * Registry of the {@link JViewSource}s used to view values of each class,
 * and of shared layout settings.
 */
public interface ViewSystem {

	/**
	 * Register the source of views for values of a class (and of its
	 * subclasses, unless they have a source of their own)
	 * 
	 * @param clazz class of value
	 * @param source source of views
	 */
	public <T> void registerJViewSourceFor(Class<T> clazz, JViewSource<? super T> source);

	/**
	 * The source registered for the nearest of the class, its superclasses and
	 * its interfaces
	 * 
	 * @param clazz class of value
	 * @return the source, or null if there is none
	 */
	public <T> JViewSource<? super T> getJViewSourceFor(Class<T> clazz);

	/**
	 * @return JGoodies FormLayout column specification of the standard label,
	 *         gap and value columns
	 */
	public String getStandard3ColumnDefinition();
}
