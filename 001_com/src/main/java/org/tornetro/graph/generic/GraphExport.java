/*
 * Editable export settings: output size defaults to 800 by 400, and overlays are not saved by
 * default.
 */
package org.tornetro.graph.generic;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

class GraphExport extends BeanDefault {

	final Prop<Integer> width = editable("Width", 800);
	final Prop<Integer> height = editable("Height", 400);
	final Prop<Boolean> overlays = editable("Save Overlays?", false);

}
