package org.tornetro.view.list.impl;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionReference;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.view.JView;
import org.tornetro.view.Messages;
import org.tornetro.view.Views;
import org.tornetro.view.impl.ChangeableView;

/**
 * Makes rows of buttons that edit a list with a selection: add a new element
 * after the one selected, remove the one selected, and (if asked for) move it
 * up or down.
 */
public class ListButtonsViewFactory {

	/** How the buttons are laid out */
	public enum ButtonsViewLayout {
		/** In a row */
		HORIZONTAL,
		/** In a column */
		VERTICAL
	}

	private ListButtonsViewFactory() {
	}

	/**
	 * @param reference list and selection
	 * @param source new elements
	 * @return add and remove buttons
	 */
	public static <T> JView makeView(ListAndSelectionReference<T> reference, Source<? extends T> source) {
		return makeView(reference, source, null, false, ButtonsViewLayout.HORIZONTAL, null, null);
	}

	/**
	 * @param reference list and selection
	 * @param source new elements
	 * @param locked disables the buttons while it holds true; may be null
	 * @return add, remove and move buttons
	 */
	public static <T> JView makeView(ListAndSelectionReference<T> reference, Source<? extends T> source,
		Prop<Boolean> locked) {
		return makeView(reference, source, null, true, ButtonsViewLayout.HORIZONTAL, locked, null);
	}

	/**
	 * @param reference list and selection
	 * @param source new elements
	 * @param removed given each element removed, or null
	 * @param moveButtons whether to add buttons moving the selected element
	 * @return the buttons
	 */
	public static <T> JView makeView(ListAndSelectionReference<T> reference, Source<? extends T> source,
		Target<? super T> removed, boolean moveButtons) {
		return makeView(reference, source, removed, moveButtons, ButtonsViewLayout.HORIZONTAL, null, null);
	}

	/**
	 * @param reference list and selection
	 * @param source new elements
	 * @param removed given each element removed, or null
	 * @param moveButtons whether to add buttons moving the selected element
	 * @param layout layout of the buttons
	 * @return the buttons
	 */
	public static <T> JView makeView(ListAndSelectionReference<T> reference, Source<? extends T> source,
		Target<? super T> removed, boolean moveButtons, ButtonsViewLayout layout) {
		return makeView(reference, source, removed, moveButtons, layout, null, null);
	}

	/**
	 * @param reference list and selection
	 * @param source new elements, or null for no add button
	 * @param removed given each element removed, or null
	 * @param moveButtons whether to add buttons moving the selected element
	 * @param layout layout of the buttons
	 * @param locked disables the buttons while it holds true; may be null
	 * @param added given each element added, or null
	 * @return the buttons
	 */
	public static <T> JView makeView(ListAndSelectionReference<T> reference, final Source<? extends T> source,
		Target<? super T> removed, boolean moveButtons, ButtonsViewLayout layout, Prop<Boolean> locked,
		Target<? super T> added) {
		// A single new element is wrapped as a one-element list, so both kinds of source share one
		// add path. A null source means no add button.
		return makeListView(reference, source == null ? null : new Source<List<T>>() {
			@Override
			public List<T> get() throws NoInstanceAvailableException {
				return Collections.<T> singletonList(source.get());
			}
		}, removed, moveButtons, layout, locked, added);
	}

	/**
	 * @param reference list and selection
	 * @param source lists of new elements, or null for no add button
	 * @param removed given each element removed, or null
	 * @param moveButtons whether to add buttons moving the selected element
	 * @param layout layout of the buttons
	 * @param locked disables the buttons while it holds true; may be null
	 * @param added given each element added, or null
	 * @return the buttons
	 */
	static <T> JView makeListView(final ListAndSelectionReference<T> reference,
		final Source<? extends List<? extends T>> source, Target<? super T> removed, boolean moveButtons,
		ButtonsViewLayout layout, Prop<Boolean> locked, final Target<? super T> added) {
		List<Action> actions = new ArrayList<Action>();
		if (source != null) {
			actions.add(new AbstractAction(null, icon("list-add")) {
				private static final long serialVersionUID = 1L;

				@Override
				public void actionPerformed(ActionEvent e) {
					add(reference, source, added);
				}
			});
			// The add action is the first one added whenever there is a source, so index 0 is
			// always the add action here.
			actions.get(0).putValue(Action.SHORT_DESCRIPTION, Messages.getString("ListButtonsViewFactory.add"));
		}
		// The delete button is always present, whatever the other options.
		actions.add(new ListDeleteAction<T>(reference, removed));
		if (moveButtons) {
			actions.add(move(reference, -1, "go-up", "ListButtonsViewFactory.move_up"));
			actions.add(move(reference, 1, "go-down", "ListButtonsViewFactory.move_down"));
		}
		return buttons(actions, layout, locked);
	}

	/**
	 * @param name icon name
	 * @return small icon of an action
	 */
	static javax.swing.Icon icon(String name) {
		return Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", name);
	}

	/** Add new elements after the one selected, and select the last */
	private static <T> void add(ListAndSelectionReference<T> reference, Source<? extends List<? extends T>> source,
		Target<? super T> added) {
		List<T> list = reference.value().get();
		// Without a list there is nothing to add to, and the source is not asked for elements.
		if (list == null) {
			return;
		}
		List<? extends T> elements;
		try {
			elements = source.get();
		} catch (NoInstanceAvailableException e) {
			return;
		}
		// A null or empty result adds nothing and leaves the selection as it was.
		if (elements == null || elements.isEmpty()) {
			return;
		}
		Integer selected = reference.selection().get();
		// Elements go after the selection, or at the end when nothing valid is selected. In a list
		// of 3, selection 1 inserts at 2, and no selection inserts at 3.
		int index = selected == null || selected < 0 || selected >= list.size() ? list.size() : selected + 1;
		list.addAll(index, elements);
		// The last inserted element is selected. Inserting 2 elements at index 2 selects index 3.
		reference.selection().set(index + elements.size() - 1);
		if (added != null) {
			for (T t : elements) {
				added.put(t);
			}
		}
	}

	/** Action moving the selected element by an offset */
	private static <T> Action move(final ListAndSelectionReference<T> reference, final int offset, String icon,
		String description) {
		Action action = new AbstractAction(null, icon(icon)) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				List<T> list = reference.value().get();
				Integer index = reference.selection().get();
				// Nothing happens without a valid selection, or when the move would leave the
				// list, such as moving the first element up or the last down.
				if (list == null || index == null || index < 0 || index >= list.size()
					|| index + offset < 0 || index + offset >= list.size()) {
					return;
				}
				// The moved element stays selected, so repeated clicks keep moving the same
				// element.
				Collections.swap(list, index, index + offset);
				reference.selection().set(index + offset);
			}
		};
		action.putValue(Action.SHORT_DESCRIPTION, Messages.getString(description));
		return action;
	}

	/**
	 * @param actions the actions
	 * @param layout layout of the buttons
	 * @param locked disables the buttons while it holds true; may be null
	 * @return a view of buttons for the actions
	 */
	static JView buttons(final List<Action> actions, ButtonsViewLayout layout, final Prop<Boolean> locked) {
		final JPanel panel = new JPanel();
		panel.setOpaque(false);
		if (layout == ButtonsViewLayout.VERTICAL) {
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		} else {
			// Buttons are left aligned with a 2-pixel gap between them and no vertical gap.
			panel.setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		}
		// Vertically, the buttons sit in a one-column grid so they share one width. Horizontally,
		// they go straight into the flow panel.
		JPanel grid = layout == ButtonsViewLayout.VERTICAL ? new JPanel(new GridLayout(0, 1, 0, 2)) : panel;
		grid.setOpaque(false);
		for (Action a : actions) {
			grid.add(new JButton(a));
		}
		if (grid != panel) {
			panel.add(grid);
		}
		return new ChangeableView() {
			{
				// The view follows locked from construction, so the buttons track the lock from
				// the start.
				follow(locked);
			}

			@Override
			public void update() {
				boolean enabled = locked == null || !Boolean.TRUE.equals(locked.get());
				for (Action a : actions) {
					// Each button was built from its action, so enabling or disabling the action
					// does the same to its button.
					a.setEnabled(enabled);
				}
			}

			@Override
			public JComponent getComponent() {
				return panel;
			}
		};
	}
}
