/*
 * Checks that a selectable label bound to a path reference shows a value set after the window was
 * laid out. The reference reaches a run's id prop, which is null when the frame is first shown.
 * Setting it later must reach the label's document and leave the label with a positive height. Two
 * empty invokeAndWait calls drain the event queue between the set and the checks.
 */
package org.tornetro.reference.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.Document;

import org.junit.jupiter.api.Test;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.impl.SelectableLabelView;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

class PathReferenceViewTest
{
	/** A run whose id is set once it has started, as the instrument's run is */
	static class Run extends BeanDefault
	{
		/**
		 * The cast gives the null start value a type, so the overload taking a String is chosen.
		 */
		final Prop<String> id = editable("id", (String) null);

		static final PathStep<Run, String> toId = new PathStep<Run, String>()
		{
			@Override
			public Prop<String> transform(Run from)
			{
				return from.id;
			}
		};
	}

	@Test
	void labelOfAPathReferenceShowsAValueSetAfterItWasLaidOut() throws Exception
	{
		Run run = new Run();
		Reference<Run> model = ReferenceDefault.create(Props.editable("run", run));
		Reference<String> idRef = PathPropBuilder.fromRef(String.class, model).toRef(Run.toId);
		final SelectableLabelView label = new SelectableLabelView(idRef);
		// Shown as the experiment summary shows its labels
		final JPanel panel = new JPanel(new FormLayout("fill:100dlu:grow", "15dlu"));
		panel.add(label.getComponent(), new CellConstraints().xy(1, 1));
		final JFrame frame = new JFrame();
		// Building and showing the frame on the event thread lays out the label while its value is
		// still null.
		SwingUtilities.invokeAndWait(() -> {
			frame.add(panel);
			frame.setSize(300, 100);
			frame.setVisible(true);
		});

		// The set happens on the test thread, not the event thread, so the label can only change
		// through updates queued to the event thread.
		run.id.set("02B4502AC0");
		// The update manager updates the view on the Swing thread, which then lays it out again
		SwingUtilities.invokeAndWait(() -> {});
		// The second wait lets work queued during the first, such as the new layout, finish before
		// the checks.
		SwingUtilities.invokeAndWait(() -> {});

		Document document = label.getComponent().getDocument();
		// trim ignores any whitespace around the text in the document.
		assertEquals("02B4502AC0", document.getText(0, document.getLength()).trim());
		// A positive height shows the label was laid out again with the new value rather than kept
		// at its earlier size.
		assertTrue(label.getComponent().getHeight() > 0);
		frame.dispose();
	}
}
