package org.tornetro.view.combo.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;

class ListComboViewTest {

	/** A constrained combo view on a list that outlives it: disposed, its selection no longer follows the list */
	@Test
	void disposedConstrainedViewStopsFollowingTheList() throws Exception {
		final ListProp<String> list = Props.editableList(String.class, "list");
		list.get().add("a");
		list.get().add("b");
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				ListComboView<String> view = ListComboView.create(list, String.class, true, false);
				list.get().remove("a");
				assertEquals("b", view.getReference().selection().get());
				view.dispose();
				list.get().remove("b");
				assertEquals("b", view.getReference().selection().get());
			}
		});
	}
}
