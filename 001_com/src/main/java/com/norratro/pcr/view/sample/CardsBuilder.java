/*
 * Builds a tabbed card panel: each CardComponent gets a toggle button in a FormLayout strip and
 * its main component becomes a card in Cards. A ButtonGroup keeps one button selected at a time,
 * listeners recolour the tabs, and a click shows the matching card by id. The strip and the card
 * area are then stacked in a BorderLayout panel.
 */
package com.norratro.pcr.view.sample;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.tornetro.ui.impl.Cards;
import org.tornetro.ui.impl.PaneBottom;
import org.tornetro.ui.impl.PaneTopToggleButton;
import org.tornetro.util.ViewUtils;

public class CardsBuilder {

	public static CardsBuilderComponent build(List<CardComponent> cardComponents, JComponent side) {
		return build(cardComponents, side, Position.SOUTH);
	}
	
	public static CardsBuilderComponent build(List<CardComponent> cardComponents, JComponent side, Position position) {
		return build(cardComponents, side, position, 6);
	}
	
	/**
	 * bottomPadding is passed to the PaneBottom border around the card area; the shorter overloads
	 * use 6 and put any side component at SOUTH.
	 */
	public static CardsBuilderComponent build(List<CardComponent> cardComponents, JComponent side, Position position, int bottomPadding) {

		// The colours are read once per build and captured by every tab listener created below.
		final Color unselectedForeground = UIManager.getColor("itis.foreground.unselected");
		final Color selectedForeground = UIManager.getColor("itis.foreground.selected");

		List<PaneTopToggleButton> toggleButtons = new ArrayList<PaneTopToggleButton>(cardComponents.size());
		
		// Each card but the last gets a "pref" column, and the last gets "fill:pref:grow" so it
		// takes the remaining width; three cards give "pref, pref, fill:pref:grow".
		String gaps = "";
		for(int i=0; i<cardComponents.size()-1; i++) {
			gaps += "pref, ";
		}
		
		// The strip is a single row at least 26px tall.
		FormLayout layout = new FormLayout(gaps + "fill:pref:grow", "fill:max(pref;26px)");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		ButtonGroup group = new ButtonGroup();
		final Cards cards = new Cards();
				
		for(int i=0; i<cardComponents.size(); i++) {
			// The id links a button's action to its card in Cards, for example "comp.0" for the
			// first card.
			final String id = "comp." + i;
			final CardComponent cc2 = cardComponents.get(i);
			cards.addComponent(id, cc2.main());

			final PaneTopToggleButton toggleButton = new PaneTopToggleButton("");
			toggleButtons.add(toggleButton);
			// Only the outer buttons draw their outer edges; a single card draws both.
			toggleButton.setDrawLeft(i == 0);
			toggleButton.setDrawRight(i == cardComponents.size() - 1);
			
			// FormLayout columns are 1-based, so card i goes in column i+1.
			builder.add(toggleButton, cc.xy(i+1,1));
			group.add(toggleButton);
			// When the group deselects the previous button, this listener turns that tab back to
			// the unselected colour.
			toggleButton.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (toggleButton.isSelected()) {
						cc2.tab().setForeground(selectedForeground);
					} else {
						cc2.tab().setForeground(unselectedForeground);
					}
				}
			});
			// The colour is also set directly, because setSelected on a button that is already in
			// that state fires no change event; the first card starts selected.
			if (i==0) {
				toggleButton.setSelected(true);
				cc2.tab().setForeground(selectedForeground);
			} else {
				toggleButton.setSelected(false);
				cc2.tab().setForeground(unselectedForeground);
			}
			
			// The button's own text is empty, so the tab component added here is its visible
			// label.
			toggleButton.add(cc2.tab());

			toggleButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					cards.show(id);
				}
			});
		}
		
		JPanel panel = builder.getPanel();
		
		ViewUtils.outerise(panel);
		
		// With no side component the Cards panel itself gets the border; otherwise a wrapper holds
		// the cards in CENTER and the side component at the chosen edge.
		JPanel content = cards.getComponent();
		if (side != null) {
			content = new JPanel(new BorderLayout());
			content.add(cards.getComponent(), BorderLayout.CENTER);
			content.add(side, position.getBorderLayoutConstant());
		}
		content.setBorder(new PaneBottom(bottomPadding));
		// The small preferred size replaces the size the cards would report, so the surrounding
		// layout decides how much room the card area gets.
		content.setPreferredSize(new Dimension(10, 10));
		ViewUtils.outerise(content);
		
		// The result keeps the card list and buttons so that selectCard can switch cards later.
		CardsBuilderComponent result = new CardsBuilderComponent(new BorderLayout(), cardComponents, toggleButtons);
		result.add(panel, BorderLayout.NORTH);
		result.add(content, BorderLayout.CENTER);
		ViewUtils.outerise(result);
		
		return result;
	}

	public static CardsBuilderComponent build(List<CardComponent> cardComponents) {
		return build(cardComponents, null);
	}

	/**
	 * Same as build, but the header sits in column 1 and a 7dlu gap sits in column 2, so buttons
	 * start at column 3. The buttons draw a bottom edge, and a plain JPanel without selectCard is
	 * returned.
	 */
	public static JComponent buildWithoutPane(JComponent header, List<CardComponent> cardComponents) {

		final Color unselectedForeground = UIManager.getColor("itis.foreground.unselected");
		final Color selectedForeground = UIManager.getColor("itis.foreground.selected");

		// With two cards the column spec is "pref, 7dlu, pref, fill:pref:grow".
		String gaps = "pref, 7dlu, ";
		for(int i=0; i<cardComponents.size()-1; i++) {
			gaps += "pref, ";
		}
		
		FormLayout layout = new FormLayout(gaps + "fill:pref:grow", "fill:pref:grow, 7dlu");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		ButtonGroup group = new ButtonGroup();
		final Cards cards = new Cards();
		
		builder.add(header, cc.xy(1, 1));
		
		for(int i=0; i<cardComponents.size(); i++) {
			final String id = "comp." + i;
			final CardComponent cc2 = cardComponents.get(i);
			cards.addComponent(id, cc2.main());

			final PaneTopToggleButton toggleButton = new PaneTopToggleButton("");
			toggleButton.setDrawLeft(i == 0);
			toggleButton.setDrawRight(i == cardComponents.size() - 1);
			toggleButton.setDrawBottom(true);
			
			builder.add(toggleButton, cc.xy(i+3,1));
			group.add(toggleButton);
			toggleButton.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					if (toggleButton.isSelected()) {
						cc2.tab().setForeground(selectedForeground);
					} else {
						cc2.tab().setForeground(unselectedForeground);
					}
				}
			});
			if (i==0) {
				toggleButton.setSelected(true);
				cc2.tab().setForeground(selectedForeground);
			} else {
				toggleButton.setSelected(false);
				cc2.tab().setForeground(unselectedForeground);
			}
			
			toggleButton.add(cc2.tab());

			toggleButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					cards.show(id);
				}
			});
		}
		
		JPanel panel = builder.getPanel();
		
		ViewUtils.outerise(panel);
		
		JPanel content = cards.getComponent();
		content.setPreferredSize(new Dimension(10, 10));
		ViewUtils.outerise(content);

		JPanel result = new JPanel(new BorderLayout());
		result.add(panel, BorderLayout.NORTH);
		result.add(cards.getComponent(), BorderLayout.CENTER);
		ViewUtils.outerise(result);
		
		return result;
	}

	/**
	 * Chooses the BorderLayout edge where build places the side component.
	 */
	public enum Position {

		NORTH(BorderLayout.NORTH),
		EAST(BorderLayout.EAST),
		SOUTH(BorderLayout.SOUTH),
		WEST(BorderLayout.WEST)
		;

		private final String borderLayoutConstant;
		
		private Position(String borderLayoutConstant) {
			this.borderLayoutConstant = borderLayoutConstant;
		}
		
		public String getBorderLayoutConstant() {
			return this.borderLayoutConstant;
		}
		
	}
	
}
