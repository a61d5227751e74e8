/*
 * Paints a small box, 16 pixels high, filled with a diagonal gradient from bg1 to bg2 and outlined
 * in fg, with txt drawn bold and centred inside it. The box width is looked up in the width table
 * by the text's character count, so paintIcon and getIconWidth agree on the size. The four colour
 * and text values are held as named properties created in the constructor.
 */
package com.norratro.pcr.view.wells;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;

/** Small icon with a gradient background, an outline and a short text
 *
 */
public class GradTextIcon  extends BeanDefault implements Icon, Immutable {

	final Prop<String> txt;
	final Prop<Color> bg1, bg2, fg;
	/**
	 * Indexed by the number of characters in the text, so lengths 0 to 3 have entries; for example
	 * "AB" gives a 21-pixel-wide box.
	 */
	static final int[] width = {14,14,21,28};
	
	@Using({"txt", "bg", "fg"})
	public GradTextIcon(String txt, Color bg1, Color bg2, Color fg) {
		this.txt = create("txt", txt);
		this.bg1 = create("bg1", bg1);
		this.bg2 = create("bg2", bg2);
		this.fg = create("fg", fg);
	}
	
	public Prop<String> txt() {
		return txt;
	}
	
	public Prop<Color> bg1() {
		return bg1;
	}

	public Prop<Color> bg2() {
		return bg2;
	}
	
	public Prop<Color> fg() {
		return fg;
	}
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Font baseFont = g.getFont();
		g.setFont(baseFont.deriveFont(Font.BOLD));
		
		if (g instanceof Graphics2D) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			}
		// The text length is the index into the width table for the fill, the outline and the
		// centring below.
		int s = txt.get().length();
		// Gradient runs diagonally from the top-left corner to the bottom-right of the
		// 16-pixel-high box placed at (x, y).
		GradientPaint gradient = new GradientPaint(x, y, bg1.get(), x + width[s], y + 16, bg2.get());
		((Graphics2D) g).setPaint(gradient);
		g.fillRect(x,y,width[s],16);
		g.setColor(fg.get());
		g.drawRect(x,y,width[s],16);
		
		int ascent = g.getFontMetrics().getAscent();
		
		// Centres the ascent-plus-descent block in the 16-pixel height; with ascent 12 and descent
		// 3 this gives y + 8 - 7 = y + 1, so the baseline lands at y + 13.
		int textTop = y + 8 - (ascent+g.getFontMetrics().getDescent())/2;
		
		// Horizontal centring: half the box width minus half the rendered text width, measured
		// with the bold font.
		g.drawString(txt.get(), x + width[s]/2 - g.getFontMetrics().stringWidth(txt.get())/2,  textTop + ascent);
		
		// Restores the caller's font so later painting with the same Graphics is not bold.
		g.setFont(baseFont);
	}

	@Override
	public int getIconWidth() {
		return width[txt.get().length()];
	}

	@Override
	public int getIconHeight() {
		return 16;
	}

}
