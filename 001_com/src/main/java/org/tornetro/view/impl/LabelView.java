package org.tornetro.view.impl;

import javax.swing.JLabel;

import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.ui.IconAndHTMLRenderer;

/**
 * Shows the value of a {@link Prop} in a label, with the icon and text that a
 * renderer gives it (by default the value's text, with date and times in the
 * standard format).
 */
public class LabelView extends ChangeableView {

	private final JLabel label = new JLabel();

	private final Prop<?> prop;

	private final IconAndHTMLRenderer renderer;

	/**
	 * @param prop the prop shown
	 */
	public LabelView(Prop<?> prop) {
		// Date times are shown in the standard format, and any other value by its toString.
		this(prop, DateTimeRenderer.get());
	}

	/**
	 * @param reference reference to the value shown
	 */
	public LabelView(Reference<?> reference) {
		this(reference.value());
	}

	/**
	 * @param prop the prop shown
	 * @param renderer renders the value
	 */
	public LabelView(Prop<?> prop, IconAndHTMLRenderer renderer) {
		this.prop = prop;
		this.renderer = renderer;
		follow(prop);
	}

	/**
	 * @param renderer renderer
	 * @param value value
	 * @return the renderer's text of the value, as HTML for a label
	 */
	static String html(IconAndHTMLRenderer renderer, Object value) {
		String s = renderer.getHTML(value);
		// A renderer that returns null leaves the label empty.
		if (s == null) {
			return "";
		}
		// Text that already starts with <html> is left as it is, so it is never wrapped twice. For
		// example, "a<b>b</b>" becomes "<html>a<b>b</b></html>".
		return s.startsWith("<html>") ? s : "<html>" + s + "</html>";
	}

	@Override
	public void update() {
		Object value = prop.get();
		// A null value clears both text and icon without calling the renderer.
		if (value == null) {
			label.setText("");
			label.setIcon(null);
		} else {
			label.setText(html(renderer, value));
			label.setIcon(renderer.getIcon(value));
		}
	}

	@Override
	public JLabel getComponent() {
		return label;
	}
}
