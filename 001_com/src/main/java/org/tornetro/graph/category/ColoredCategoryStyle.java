/*
 * Styles category values by their own interfaces: Colored values supply their paint and Named
 * values their label, otherwise red and the value's string form are used. Every value shares one
 * default stroke.
 */
package org.tornetro.graph.category;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

import org.tornetro.view.info.Colored;
import org.tornetro.view.info.Named;

public class ColoredCategoryStyle implements CategoryStyle {
	private Stroke stroke = new BasicStroke();

	/* (non-Javadoc)
	 * @see org.tornetro.graph.category.CategoryStyle#paint(java.lang.Object)
	 */
	@Override
	public Paint paint(Object o) {
		if (o instanceof Colored) {
			return ((Colored) o).color().get();
		}
		return Color.red;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.graph.category.CategoryStyle#stroke(java.lang.Object)
	 */
	@Override
	public Stroke stroke(Object o) {
		return stroke;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.graph.category.CategoryStyle#name(java.lang.Object)
	 */
	@Override
	public String name(Object o) {
		if (o instanceof Named) {
			return ((Named) o).name().get();
		}
		// String concatenation gives "null" for a null value instead of throwing.
		return "" + o;
	}

}
