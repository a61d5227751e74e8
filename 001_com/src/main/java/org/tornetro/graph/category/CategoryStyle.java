package org.tornetro.graph.category;

import java.awt.Paint;
import java.awt.Stroke;

/**
 * An object that gives style for some objects which would usually be
 * {@link CategoryItem}
 * 
 */
public interface CategoryStyle {

	/**
	 * Each method receives the object being styled, usually a CategoryItem.
	 */
	public Paint paint(Object o);

	public Stroke stroke(Object o);

	public String name(Object o);

}
