package org.tornetro.view.primitive.impl;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.tornetro.bean.Bean;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;

/**
 * Edits a named String prop of the bean a {@link Reference} holds, as plain
 * or HTML text.
 */
public class StringTextFieldEditor extends StringPropTextFieldEditor {

	private StringTextFieldEditor(Prop<String> prop, JTextComponent text, JComponent component) {
		// Always editable and never locked.
		super(prop, text, component, true, null);
	}

	/**
	 * @param bean reference to the bean
	 * @param name name of the bean's String prop
	 * @param multiLine whether to edit several lines
	 * @return the editor
	 */
	public static StringTextFieldEditor create(Reference<? extends Bean> bean, PropName<String> name, boolean multiLine) {
		Prop<String> prop = PropViewFactoryEditable.propFor(bean, name);
		// Same sizes and wrapping as the multi-line and single-line editors of
		// StringPropTextFieldEditor.
		if (multiLine) {
			JTextArea area = new JTextArea(4, 20);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			return new StringTextFieldEditor(prop, area, new JScrollPane(area));
		}
		JTextField field = new JTextField(12);
		return new StringTextFieldEditor(prop, field, field);
	}

	/**
	 * @param bean reference to the bean
	 * @param name name of the bean's String prop, holding HTML
	 * @return editor of the HTML text
	 */
	public static StringTextFieldEditor createHTML(Reference<? extends Bean> bean, PropName<String> name) {
		// The prop is read and written as the pane's HTML text. A JEditorPane is not a JTextField,
		// so edits are written only when focus leaves.
		JEditorPane pane = new JEditorPane("text/html", "");
		return new StringTextFieldEditor(PropViewFactoryEditable.propFor(bean, name), pane, new JScrollPane(pane));
	}
}
