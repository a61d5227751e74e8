/*
 * Pairs a card's main content with the component drawn on its tab; given a String, the tab becomes
 * a bold JLabel.
 */
package com.norratro.pcr.view.sample;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class CardComponent {

	private final JComponent main;
	private final JComponent tab;

	public CardComponent(JComponent main, JComponent tab) {
		this.main = main;
		this.tab = tab;
	}
	
	public CardComponent(JComponent main, String tab) {
		this.main = main;
		this.tab = new JLabel(tab);
		this.tab.setFont(this.tab.getFont().deriveFont(Font.BOLD));
	}

	public JComponent main() { return this.main; }

	public JComponent tab() { return this.tab; }

}
