package org.tornetro.view.list.impl;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;

import org.tornetro.properties.list.selection.ListAndSelectionReference;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.Target;
import org.tornetro.view.Messages;
import org.tornetro.view.Views;

/**
 * Removes the selected element from a list; the element next to it is then
 * selected.
 * 
 * @param <T> type of element
 */
public class ListDeleteAction<T> extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final ListAndSelectionReference<T> reference;

	/** Given each element removed; may be null */
	private final Target<? super T> removed;

	/**
	 * @param reference list and selection
	 * @param removed given each element removed, or null
	 */
	public ListDeleteAction(ListAndSelectionReference<T> reference, Target<? super T> removed) {
		super(null, defaultIcon());
		putValue(SHORT_DESCRIPTION, Messages.getString("ListDeleteAction.remove"));
		this.reference = reference;
		this.removed = removed;
	}

	/**
	 * @return the icon of deletion from a list
	 */
	public static Icon defaultIcon() {
		return Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "list-remove");
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		List<T> list = reference.value().get();
		Integer index = reference.selection().get();
		if (list == null || index == null || index < 0 || index >= list.size()) {
			return;
		}
		// The int cast selects List.remove(int); an Integer argument would call remove(Object) and
		// remove by equality instead.
		T element = list.remove((int) index);
		// The same index now holds the next element, or the new last one when the last was
		// removed. Removing index 2 of three selects 1; removing the only element selects -1.
		reference.selection().set(Math.min(index, list.size() - 1));
		// Told only after the list and selection are updated.
		if (removed != null) {
			removed.put(element);
		}
	}
}
