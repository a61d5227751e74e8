/*
 * Drives a number spinner and a text field editor on the Swing thread against props whose
 * processors throw InvalidValueException on negative numbers or empty text. It checks accepted
 * edits, refused edits, and a one-based spinner that shows an index plus one.
 */
package org.tornetro.view.primitive.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.info.PropEditability;
import org.tornetro.properties.Prop;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.system.Props;

/**
 * An edit in a spinner or text field reaches the prop; a value the prop's
 * processor refuses is not kept, and the editor shows the prop's value again
 */
public class PropEditorTest {

	/** Refuses negative numbers */
	static final ValueProcessor<Integer> NOT_NEGATIVE = new ValueProcessor<Integer>() {
		@Override
		public Integer process(Integer value) {
			// Throwing here is the refusal. The tests expect the prop to keep its previous value
			// afterwards.
			if (value < 0) {
				throw new InvalidValueException("negative");
			}
			return value;
		}

		@Override
		public PropEditability getEditability() {
			return PropEditability.EDITABLE;
		}
	};

	/** Refuses empty text */
	static final ValueProcessor<String> NOT_EMPTY = new ValueProcessor<String>() {
		@Override
		public String process(String value) {
			if (value.isEmpty()) {
				throw new InvalidValueException("empty");
			}
			return value;
		}

		@Override
		public PropEditability getEditability() {
			return PropEditability.EDITABLE;
		}
	};

	@Test
	public void spinnerEditReachesPropAndRefusedValueIsNotKept() throws Exception {
		final Prop<Integer> count = Props.create("count", 3, NOT_NEGATIVE);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				JSpinner spinner = (JSpinner) NumberPropSpinnerEditor.createInteger(count, null).getComponent();
				spinner.setValue(7);
				assertEquals(7, count.get());
				// NOT_NEGATIVE refuses -2, so both the prop and the spinner are expected to stay
				// at 7.
				spinner.setValue(-2);
				assertEquals(7, count.get());
				assertEquals(7, spinner.getValue());
			}
		});
	}

	@Test
	public void oneBasedSpinnerShowsIndexPlusOneAndWritesItBack() throws Exception {
		final Prop<Integer> index = Props.create("index", 0, NOT_NEGATIVE);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				JSpinner spinner = (JSpinner) NumberPropSpinnerEditor.createOneBasedDisplayInteger(index, null)
					.getComponent();
				// Index 0 shows as 1.
				assertEquals(1, spinner.getValue());
				spinner.setValue(4);
				// The spinner's 4 is written back as 4 - 1 = 3.
				assertEquals(3, index.get());
			}
		});
	}

	@Test
	public void textEditReachesPropAndRefusedValueIsNotKept() throws Exception {
		final Prop<String> name = Props.create("name", "old", NOT_EMPTY);
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				StringPropTextFieldEditor editor = StringPropTextFieldEditor.create(name);
				JTextField field = (JTextField) editor.getComponent();
				field.setText("new");
				// Commit is called after each setText to pass the field's text to the prop.
				editor.commit();
				assertEquals("new", name.get());
				// NOT_EMPTY refuses the empty text, so the prop keeps "new" and the field is
				// expected to show it again.
				field.setText("");
				editor.commit();
				assertEquals("new", name.get());
				assertEquals("new", field.getText());
			}
		});
	}
}
