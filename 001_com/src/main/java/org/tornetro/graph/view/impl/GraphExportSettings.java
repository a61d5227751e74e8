package org.tornetro.graph.view.impl;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;

/**
 * Settings of the export of a graph: the size of the image, whether the
 * legend and the overlays are exported, and what a CSV export holds.
 */
public class GraphExportSettings extends BeanDefault {

	/**
	 * Defaults: an image of 800 by 600 pixels with the legend and overlays.
	 */
	private final Prop<Integer> width = editable("width", 800);
	private final Prop<Integer> height = editable("height", 600);
	private final Prop<Boolean> legend = editable("legend", true);
	private final Prop<Boolean> overlays = editable("overlays", true);
	/**
	 * By default a CSV export holds the raw data as a list, without tooltips.
	 */
	private final Prop<Boolean> csvRaw = editable("csvRaw", true);
	private final Prop<Boolean> csvTooltips = editable("csvTooltips", false);
	private final Prop<Boolean> csvList = editable("csvList", true);

	/** @return width of the exported image in pixels */
	public Prop<Integer> width() {
		return width;
	}

	/** @return height of the exported image in pixels */
	public Prop<Integer> height() {
		return height;
	}

	/** @return true to export the legend below the graph */
	public Prop<Boolean> legend() {
		return legend;
	}

	/** @return true to export the overlays (such as thresholds) */
	public Prop<Boolean> overlays() {
		return overlays;
	}

	/** @return true to export the data of the series to CSV */
	public Prop<Boolean> csvRaw() {
		return csvRaw;
	}

	/** @return true to export the tooltip data of the series to CSV */
	public Prop<Boolean> csvTooltips() {
		return csvTooltips;
	}

	/** @return true to export to CSV as a list, one row per entry */
	public Prop<Boolean> csvList() {
		return csvList;
	}

}
