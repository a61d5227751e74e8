/*
 * Checks that once a FlexibleView replaces the view it shows, the reference it gave the old view
 * stops following the shown value.
 */
package org.tornetro.view.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

class FlexibleViewTest
{
	@Test
	void valueGivenToAViewGoneNoLongerFollowsTheValueShown() throws Exception
	{
		ViewSystemDefault system = new ViewSystemDefault();
		final List<Reference<? extends String>> given = new ArrayList<Reference<? extends String>>();
		// As the acquisitions graph does, the view leaves something following its value when it goes
		system.registerJViewSourceFor(String.class, reference -> {
			given.add(reference);
			return new LabelView(reference);
		});
		Prop<Object> shown = Props.editable(Object.class, "shown", null);
		final int[] heard = new int[1];
		// The view is built on the Swing thread over a reference to shown.
		SwingUtilities.invokeAndWait(() -> new FlexibleView(ReferenceDefault.create(shown), system, false, ""));

		shown.set("first");
		// The empty round trip lets the view react to "first", so the String source has been
		// called once.
		SwingUtilities.invokeAndWait(() -> { });
		given.get(0).value().features().addListener((initial, changes) -> heard[0]++);
		// An Integer is not a String, so the String view goes. Changes after this point must not
		// reach the reference it was given.
		shown.set(Integer.valueOf(1));
		SwingUtilities.invokeAndWait(() -> { });
		int whenGone = heard[0];
		shown.set("second");
		SwingUtilities.invokeAndWait(() -> { });

		// Each String value got a view from the source, and the listener heard nothing after the
		// first view went.
		assertEquals(2, given.size());
		assertEquals(whenGone, heard[0]);
	}
}
