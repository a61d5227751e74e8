package org.tornetro.view.impl;

import java.awt.CardLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornetro.properties.Prop;

/**
 * Shows one of two components, as a Boolean {@link Prop} holds true or not.
 */
public class CardsView extends ChangeableView {

	/**
	 * The card names link add() and show().
	 */
	private static final String TRUE = "true", FALSE = "false";

	private final Prop<Boolean> option;

	private final CardLayout layout = new CardLayout();

	private final JPanel panel = new JPanel(layout);

	/**
	 * @param option chooses the component shown
	 * @param whenTrue shown while the option holds true
	 * @param otherwise shown while it does not
	 */
	public CardsView(Prop<Boolean> option, JComponent whenTrue, JComponent otherwise) {
		this.option = option;
		panel.setOpaque(false);
		panel.add(whenTrue, TRUE);
		panel.add(otherwise, FALSE);
		// follow() updates at once, so the right card shows from the start.
		follow(option);
	}

	@Override
	public void update() {
		// A null option shows the otherwise card, as false does.
		layout.show(panel, Boolean.TRUE.equals(option.get()) ? TRUE : FALSE);
	}

	@Override
	public JComponent getComponent() {
		return panel;
	}

	@Override
	public Format format() {
		return Format.LARGE;
	}
}
