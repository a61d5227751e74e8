package org.tornetro.view.impl;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;

/**
 * Shows the value of a {@link Prop} as text that looks like a label but that
 * the user can select and copy.
 */
public class SelectableLabelView extends ChangeableView {

	private final JEditorPane text = new JEditorPane("text/html", "");

	private final Prop<?> prop;

	/**
	 * @param prop the prop shown
	 */
	public SelectableLabelView(Prop<?> prop) {
		this.prop = prop;
		// The pane is read-only, transparent and borderless, so it looks like a label while its
		// text stays selectable.
		text.setEditable(false);
		text.setOpaque(false);
		text.setBorder(BorderFactory.createEmptyBorder());
		follow(prop);
	}

	/**
	 * @param reference reference to the value shown
	 */
	public SelectableLabelView(Reference<?> reference) {
		this(reference.value());
	}

	@Override
	public void update() {
		// A null value gives empty text. Any other value that is not a date time shows by its
		// toString.
		text.setText(DateTimeRenderer.get().getHTML(prop.get()));
		// Moving the caret to the start keeps the pane from scrolling to the end of the new text.
		text.setCaretPosition(0);
		// Swing works out the preferred height of a laid out text at its current size, so a text
		// laid out with no height (while it had no value) would keep none: size it afresh
		if (text.getHeight() == 0 && text.getWidth() > 0) {
			text.setSize(text.getWidth(), Integer.MAX_VALUE);
		}
		text.revalidate();
	}

	@Override
	public JEditorPane getComponent() {
		return text;
	}
}
