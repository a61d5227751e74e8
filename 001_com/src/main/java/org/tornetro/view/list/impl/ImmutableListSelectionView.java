package org.tornetro.view.list.impl;

import java.awt.Component;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.tornetro.properties.Prop;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.view.impl.ChangeableView;

/**
 * Selects one of a fixed list of values into a prop, showing each value with
 * the icon and text of a renderer.
 * 
 * @param <T> type of value
 */
public class ImmutableListSelectionView<T> extends ChangeableView {

	private final Prop<T> selection;

	private final Prop<Boolean> locked;

	private final JList<T> list;

	/**
	 * True while update writes into the list, so the selection listener ignores changes made by
	 * the view itself.
	 */
	private boolean syncing = false;

	/**
	 * @param selection value selected
	 * @param values values offered
	 * @param renderer renders each value
	 * @param locked disables the list while it holds true; may be null
	 * @param horizontal true to lay the values out in a row, false in a
	 *            column
	 */
	public ImmutableListSelectionView(Prop<T> selection, List<T> values, final IconAndHTMLRenderer renderer,
		Prop<Boolean> locked, boolean horizontal) {
		this.selection = selection;
		this.locked = locked;
		// The values are copied into a Vector, so later changes to the given list are not shown.
		list = new JList<T>(new Vector<T>(values));
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (horizontal) {
			list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// Horizontal wrap with one visible row lays the values out in a single row.
			list.setVisibleRowCount(1);
		}
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, isSelected, cellHasFocus);
				label.setText("<html>" + renderer.getHTML(value) + "</html>");
				label.setIcon(renderer.getIcon(value));
				return label;
			}
		});
		list.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				T value = list.getSelectedValue();
				// This skips echoes from update, selections still adjusting, an empty selection,
				// and the value the prop already holds (compared by identity).
				if (!syncing && !e.getValueIsAdjusting() && value != null && value != ImmutableListSelectionView.this.selection.get()) {
					try {
						ImmutableListSelectionView.this.selection.set(value);
					} catch (InvalidValueException ex) {
						// If the prop rejects the value, the list goes back to the prop's current
						// value.
						update();
					}
				}
			}
		});
		follow(selection, locked);
	}

	@Override
	public void update() {
		syncing = true;
		try {
			// A null selection is cleared explicitly below rather than left to setSelectedValue.
			list.setSelectedValue(selection.get(), true);
			if (selection.get() == null) {
				list.clearSelection();
			}
			// Only TRUE locks the list. A null lock prop or a null value leaves it enabled.
			list.setEnabled(locked == null || !Boolean.TRUE.equals(locked.get()));
		} finally {
			syncing = false;
		}
	}

	@Override
	public JList<T> getComponent() {
		return list;
	}
}
