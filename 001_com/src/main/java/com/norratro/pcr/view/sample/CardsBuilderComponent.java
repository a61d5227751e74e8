/*
 * A JPanel that keeps the cards and toggle buttons it was built with. Callers can read the cards
 * as a read-only list and switch cards from code.
 */
package com.norratro.pcr.view.sample;

import java.awt.LayoutManager;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import org.tornetro.ui.impl.PaneTopToggleButton;

public class CardsBuilderComponent extends JPanel {

	private List<CardComponent> cc;
	private List<PaneTopToggleButton> buttons;
	
	public CardsBuilderComponent(List<CardComponent> cc,
			List<PaneTopToggleButton> buttons) {
		super();
		this.cc = cc;
		this.buttons = buttons;
	}

	public CardsBuilderComponent(LayoutManager layout,
			List<CardComponent> cc, List<PaneTopToggleButton> buttons) {
		super(layout);
		this.cc = cc;
		this.buttons = buttons;
	}

	public List<CardComponent> getCardComponents() {
		return Collections.unmodifiableList(cc);
	}

	/**
	 * doClick runs the button's action listeners as a user click would, which shows the card and
	 * recolours the tabs; index must be a valid button position.
	 */
	public void selectCard(int index) {
		buttons.get(index).doClick();
	}
}
