package org.tornetro.view.impl;

import javax.swing.Icon;
import javax.swing.JLabel;

import org.tornetro.properties.Prop;

/**
 * Shows a count beside an icon.
 */
public class CountView extends ChangeableView {

	private final JLabel label = new JLabel();

	private final Prop<Integer> count;

	/**
	 * @param count the count shown
	 * @param icon icon shown beside it
	 */
	public CountView(Prop<Integer> count, Icon icon) {
		this.count = count;
		label.setIcon(icon);
		follow(count);
	}

	@Override
	public void update() {
		Integer n = count.get();
		// A null count shows as 0 rather than as the text "null".
		label.setText(String.valueOf(n == null ? 0 : n));
	}

	@Override
	public JLabel getComponent() {
		return label;
	}
}
