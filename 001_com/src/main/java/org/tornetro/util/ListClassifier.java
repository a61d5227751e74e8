package org.tornetro.util;

import javax.swing.Icon;

/**
 * Sorts the elements of a list into numbered classes, e.g. the tabs of a
 * {@link TabbedListSelectionSource}
 *
 * @param <T> element type
 */
public interface ListClassifier<T>
{
	/**
	 * @param object element
	 * @return index of the element's class, or -1 if it belongs to none (and is not shown)
	 */
	public int classifier(T object);

	/**
	 * @return number of classes
	 */
	public int nClassifiers();

	/**
	 * @param classifierIndex index of a class
	 * @return name of the class
	 */
	public String classifierName(int classifierIndex);

	/**
	 * @param classifierIndex index of a class
	 * @return icon of the class, or null
	 */
	public Icon classifierIcon(int classifierIndex);
}
