/*
 * Labels each sort option in a list with a localized string, showing value A as grouping by
 * samples and any other CategorySelect as grouping by targets.
 */
package com.norratro.pcr.view.wells;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import org.tornetro.graph.category.CategorySelect;

/**
 * Renders the sort by options
 *
 */
public final class SortSampleTargetByRenderer extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(
			final JList list,
			final Object value,
			final int index,
			final boolean sel,
			final boolean cell)
	{
		// The superclass sets the selection colours and the default text; only the text is
		// replaced below, so values that are not CategorySelect keep their default text.
		Component result = super.getListCellRendererComponent(list, value, index, sel, cell);
		if (value instanceof CategorySelect) {
			if ((CategorySelect) value == CategorySelect.A) {
				this.setText(Messages.getString("SortSampleTargetByRenderer.group_by_samples"));
			} else {
				this.setText(Messages.getString("SortSampleTargetByRenderer.group_by_targets"));
			}
		}
		// DefaultListCellRenderer returns itself, so the setText calls above change this result.
		return result;
	}
}
