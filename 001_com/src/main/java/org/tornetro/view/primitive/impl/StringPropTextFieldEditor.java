package org.tornetro.view.primitive.impl;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.tornetro.properties.Prop;

/**
 * Edits a String {@link Prop} with a text field, or a text area for
 * multi-line text. The text is written when the user presses enter (single
 * line) or leaves the field.
 */
public class StringPropTextFieldEditor extends PropEditor<String> {

	/** The text component edited */
	private final JTextComponent text;

	/** The component shown */
	private final JComponent component;

	/** Whether the user may ever edit the text */
	private final boolean editable;

	/**
	 * @param prop the prop to edit
	 * @param text the text component
	 * @param component the component shown (the text component, or a scroll
	 *            pane around it)
	 * @param editable whether the user may ever edit the text
	 * @param locked lock prop, or null for never locked
	 */
	protected StringPropTextFieldEditor(Prop<String> prop, JTextComponent text, JComponent component,
		boolean editable, Prop<Boolean> locked) {
		super(prop, locked);
		this.text = text;
		this.component = component;
		this.editable = editable;
		// Only a text field commits on enter. A text area takes enter as a newline, so it commits
		// only when focus leaves.
		if (text instanceof JTextField) {
			((JTextField) text).addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					commit();
				}
			});
		}
		text.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				commit();
			}
		});
		// Called last, after the fields and listeners are set, because update uses text and
		// editable through show and setEditable.
		start();
	}

	/**
	 * A multi-line area is 4 rows by 20 columns, wraps at word boundaries and sits in a scroll
	 * pane. A single line is a 12-column field shown on its own.
	 */
	private static StringPropTextFieldEditor make(Prop<String> prop, boolean multiLine, boolean editable,
		Prop<Boolean> locked) {
		if (multiLine) {
			JTextArea area = new JTextArea(4, 20);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			return new StringPropTextFieldEditor(prop, area, new JScrollPane(area), editable, locked);
		}
		JTextField field = new JTextField(12);
		return new StringPropTextFieldEditor(prop, field, field, editable, locked);
	}

	/**
	 * @param prop the prop to edit
	 * @return single line editor
	 */
	public static StringPropTextFieldEditor create(Prop<String> prop) {
		return make(prop, false, true, null);
	}

	/**
	 * @param prop the prop to edit
	 * @param multiLine whether to edit several lines
	 * @return the editor
	 */
	public static StringPropTextFieldEditor create(Prop<String> prop, boolean multiLine) {
		return make(prop, multiLine, true, null);
	}

	/**
	 * @param prop the prop to edit
	 * @param locked lock prop, or null for never locked
	 * @return single line editor
	 */
	public static StringPropTextFieldEditor create(Prop<String> prop, Prop<Boolean> locked) {
		return make(prop, false, true, locked);
	}

	/**
	 * @param prop the prop to edit
	 * @param multiLine whether to edit several lines
	 * @param locked lock prop, or null for never locked
	 * @return the editor
	 */
	public static StringPropTextFieldEditor create(Prop<String> prop, boolean multiLine, Prop<Boolean> locked) {
		return make(prop, multiLine, true, locked);
	}

	/**
	 * @param prop the prop to edit (or show)
	 * @param multiLine whether to show several lines
	 * @param editable false to only show the text
	 * @return the editor
	 */
	public static StringPropTextFieldEditor create(Prop<String> prop, boolean multiLine, boolean editable) {
		return make(prop, multiLine, editable, null);
	}

	/**
	 * @param font font of the text
	 */
	public void setFont(Font font) {
		text.setFont(font);
	}

	/**
	 * @return the prop's value as text
	 */
	private String propText() {
		String s = prop.get();
		// A null value reads as empty text, the same way show displays it.
		return s == null ? "" : s;
	}

	@Override
	protected void show(String value) {
		text.setText(value == null ? "" : value);
		// Puts the caret at the start, so long text shows from its beginning.
		text.setCaretPosition(0);
	}

	@Override
	protected void setEditable(boolean enabled) {
		// editable is fixed at construction. enabled follows read-only state and the lock, so
		// either one turns editing off.
		text.setEditable(editable && enabled);
	}

	@Override
	public boolean isEditing() {
		// Compares with propText, so a null prop and an empty field count as unchanged, and
		// leaving an empty field does not write "" over null.
		return !text.getText().equals(propText());
	}

	@Override
	public void commit() {
		// Writes nothing while the display is being set, while the text cannot be edited, or when
		// the text equals the prop's. A focus loss with no edit therefore never sets the prop.
		if (!updating && text.isEditable() && isEditing()) {
			write(text.getText());
		}
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public Format format() {
		// The component is the text itself only for a single-line field. A scroll pane, for
		// multi-line or HTML, gives LARGE.
		return component == text ? Format.SINGLE_LINE : Format.LARGE;
	}
}
