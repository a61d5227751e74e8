/*
 * Draws a short text as a Swing icon: a box whose width is looked up by text length, filled,
 * outlined, with the text centred in bold and antialiased. Text and colours are properties created
 * in the constructor, toText exposes the text property as a transformer, and toLaTeX writes the
 * same box as a LaTeX colour box.
 */
package com.norratro.pcr.view.wells;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.io.tables.Texifyable;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.transformer.Transformer;

public class TextIcon extends BeanDefault implements Icon, Immutable, Texifyable{
	
	final Prop<String> txt;
	final Prop<Color> bg;
	final Prop<Color> fg;
	
	/**
	 * Width in pixels indexed by text length 0 to 3; a text of four or more characters indexes
	 * past the end and throws ArrayIndexOutOfBoundsException here and in getIconWidth.
	 */
	static final int[] width = new int[]{14, 14, 24, 32};
	
	public static final Transformer<TextIcon,Prop<String>> toText = new Transformer<TextIcon,Prop<String>>() {
		public Prop<String> transform(TextIcon source)
		{
			return source.txt();
		}
	};
	
	@Using({"txt","bg","fg"})
	public TextIcon(String text, Color background, Color foreground) {
		this.txt = create("txt", text);
		this.bg = create("bg", background);
		this.fg = create("fg", foreground);
	}
	
	public Prop<String> txt()
	{
		return txt;
	}
	public Prop<Color> bg()
	{
		return bg;
	}
	public Prop<Color> fg()
	{
		return fg;
	}
	
	/**
	 * Same drawing as paintIcon(c, g, x, y), but fills and outlines with the given colours instead
	 * of bg and fg.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y,	Color bgClr, Color fgClr) {
		Font oldF = g.getFont();
            	
            	// The bold font is derived from the current one and put back at the end so later
            	// painting with this Graphics keeps its font; the antialiasing hint stays set.
            	g.setFont(oldF.deriveFont(Font.BOLD));
		if (g instanceof Graphics2D) {
		    Graphics2D g2 = (Graphics2D) g;
		    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}

		int textLen = txt.get().length();
		
		g.setColor(bgClr);
		g.fillRect(x, y, width[textLen], 16);
		
		g.setColor(fgClr);
		g.drawRect(x, y, width[textLen], 16);
		
		int ascent = g.getFontMetrics().getAscent();
		int heightSum = (ascent + g.getFontMetrics().getDescent());
		int heightOfMysmallRect = y + 8;
		
		// Places the baseline so the text is vertically centred on y + 8, e.g. y = 0, ascent 12,
		// descent 3 gives 8 - 7 + 12 = 13.
		int offsetY = heightOfMysmallRect - heightSum / 2 + ascent;
		
		// Centres horizontally: a two-character text 10 pixels wide in a 14-pixel box starts at x
		// + 7 - 5 = x + 2.
		g.drawString(txt.get(), x + width[textLen]/2 - g.getFontMetrics().stringWidth(txt.get()) / 2, offsetY);
		g.setFont(oldF);
	}
	
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Font oldF = g.getFont();
		
		g.setFont(oldF.deriveFont(Font.BOLD));
		
		if (g instanceof Graphics2D) {
		    Graphics2D g2 = (Graphics2D) g;
		    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}

		int textLen = txt.get().length();
		
		g.setColor(bg.get());
		g.fillRect(x, y, width[textLen], 16);
		
		g.setColor(fg.get());
		g.drawRect(x, y, width[textLen], 16);
		
		int ascent = g.getFontMetrics().getAscent();
		
		int offsetY = y + 8 - (ascent + g.getFontMetrics().getDescent()) / 2 + ascent;
		
		g.drawString(txt.get(), x + width[textLen]/2 - g.getFontMetrics().stringWidth(txt.get()) / 2, offsetY );
		g.setFont(oldF);
	}

	public int getIconWidth() {
		return width[txt.get().length()];
	}

	public int getIconHeight() {
		// drawRect with height 16 covers rows y to y + 16, which is 17 pixels.
		return 17;
	}
	
	/**
	* Converts a Color into a string representation of it's RGB value
	* @param color to convert
	* @return hex string
	* @throws NullPointerException if color is null
	*/
	protected static String colorToHTML(final Color color) {
		// The mask drops alpha, and toHexString omits leading zeros, so blue gives "FF" and the
		// loop pads it to "0000FF".
		String rgbString = Integer.toHexString(color.getRGB() & 0x00ffffff).toUpperCase();
		while (rgbString.length() < 6) {
			rgbString = "0" + rgbString;
		}
		return rgbString;
	}
	
	@Override
	public String toLaTeX() {
		// fg becomes the frame colour and bg the fill; the text goes into the LaTeX unchanged.
		return "\\definecolor{iconFrame}{HTML}{"+colorToHTML(fg.get())+"}\n" +
				"\\definecolor{iconBackground}{HTML}{"+colorToHTML(bg.get())+"}\n" +
						"\\fcolorbox{iconFrame}{iconBackground}{\\strut "+txt.get()+"}";
	}
}
