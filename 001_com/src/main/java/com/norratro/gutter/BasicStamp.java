/*
 * Draws a gutter stamp that paints only a selection highlight. When an item is selected, it fills
 * the stamp area, inset two pixels on each side, with the table selection background colour. That
 * colour is cached in a static field. Listening for changes is handed to a Help instance. The
 * offset variant shifts the graphics origin around the plain stamp call.
 */
package com.norratro.gutter;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;

import javax.swing.JTable;

/**
 * The basic stamp to display 
 * 
 * @param <T>
 *            the type of the stamped items
 */
class BasicStamp<T> implements PatternRenderer<T> {

	/**
	 * Background default color
	 */
	private static Color bg = null;

	/**
	 * Help with change
	 */
	private final Help<T> help = new Help<T>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void listen(Pattern<T> pattern) {
		help.listen(pattern);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void unlisten(Pattern<T> pattern) {
		help.unlisten(pattern);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stamp(Graphics2D g, boolean hover, boolean selected,
			T identifier, Dimension size, StampType stampType) {
		// The colour is read once, on the first stamp, from a throwaway JTable, so the current
		// look and feel supplies it.
		if (bg == null) {
			JTable table = new JTable();
			bg = table.getSelectionBackground();
		}
		if (selected) {
			g.setColor(bg);
			g.fillRect(2, 0, size.width - 4, size.height);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension getBounds(Graphics2D g, T identifier) {
		return new Dimension(100, 100);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void paint(Graphics2D g, Dimension size, T identifier) {
		stamp(g, false, false, identifier, size, StampType.Tooltip);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean shouldRender(T identifier) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stamp(Graphics2D g, boolean hover, boolean selected,
			T identifier, Dimension size, StampType type, Shape clipping,
			Point offset) {
		g.translate(offset.x, offset.y);
		stamp(g, hover, selected, identifier, size, type);
		// Translating back restores the caller's origin, so any drawing after this call is not
		// shifted by the offset.
		g.translate(-offset.x, -offset.y);
	}
}
