package org.tornetro.io.tables;

import java.util.List;

import org.tornetro.bean.Bean;
import org.tornetro.properties.Prop;

/**
 * Settings for splitting a wide table into column groups and for drawing options.
 */
public interface TableExportHints extends Bean
{
	/**
	 * Given a list of column sizes for the entire table (in pixels),
	 * break it down into blocks that fit maximum width and
	 * return them as list of lists of column indices
	 */
	public abstract List<List<Integer>> distributeTable(
			List<Integer> colSizes, int maxWidth, boolean redistribute);

	public abstract Prop<Boolean> drawAlternatingRowBackgrounds();

	public abstract Prop<Boolean> drawHeaders();

	public abstract Prop<Boolean> drawIcons();

}
