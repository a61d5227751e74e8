package org.tornetro.io.tables;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/**
 * A page drawn on through a graphics context, whose transform is the drawing position: the
 * render methods draw at it and move it down below what they drew. A page may have bounds (its
 * "page properties") in the coordinates of the graphics; without them it is unbounded.
 */
public class Page
{
	private final Graphics2D g2d;
	private Rectangle bounds = null;

	public Page(Graphics2D g2d)
	{
		this.g2d = g2d;
	}

	/**
	 * @param bounds the area to draw in
	 */
	void setBounds(Rectangle bounds)
	{
		this.bounds = bounds;
	}

	/**
	 * @return whether the page has bounds
	 */
	public boolean hasPageProps()
	{
		return bounds != null;
	}

	public Graphics2D getGraphics()
	{
		return g2d;
	}

	public int getXMin()
	{
		return bounds == null ? 0 : bounds.x;
	}

	public int getYMin()
	{
		return bounds == null ? 0 : bounds.y;
	}

	public int getXMax()
	{
		// The sum is taken in long and capped, so a rectangle reaching past the int range gives
		// Integer.MAX_VALUE instead of wrapping to a negative value, e.g. x = 10 with width
		// Integer.MAX_VALUE.
		return bounds == null ? Integer.MAX_VALUE : (int) Math.min((long) bounds.x + bounds.width, Integer.MAX_VALUE);
	}

	public int getYMax()
	{
		return bounds == null ? Integer.MAX_VALUE : (int) Math.min((long) bounds.y + bounds.height, Integer.MAX_VALUE);
	}

	public int getWidth()
	{
		return bounds == null ? Integer.MAX_VALUE : bounds.width;
	}

	public int getHeight()
	{
		return bounds == null ? Integer.MAX_VALUE : bounds.height;
	}

	public int getXCenter()
	{
		// The sum is taken in long so two large ends cannot overflow. On an unbounded page this
		// gives (0 + Integer.MAX_VALUE) / 2 = 1073741823.
		return (int) (((long) getXMin() + getXMax()) / 2);
	}

	/**
	 * Draw HTML at the drawing position, wrapped to a width, and move the position below it
	 * @param html the HTML, starting with "&lt;html&gt;"
	 * @param width width to wrap to
	 */
	public void renderHTML(String html, int width)
	{
		// The drawing position moves down by exactly the height drawn, so the next render starts
		// right below.
		g2d.translate(0, paintHTML(html, width));
	}

	/**
	 * Draw an SVG image at the drawing position with HTML to its right, wrapped to the rest of a
	 * width, and move the position below the taller of the two
	 * @param html the HTML, starting with "&lt;html&gt;"
	 * @param width width of image and text
	 * @param svgIcon the SVG image, or null for none
	 */
	public void renderHTMLAndIcon(String html, int width, URL svgIcon)
	{
		if (svgIcon == null)
		{
			renderHTML(html, width);
			return;
		}
		BridgeContext context = new BridgeContext(new UserAgentAdapter());
		GraphicsNode icon = new GVTBuilder().build(context, loadSVG(svgIcon));
		// The size the image declares, which holds even if it draws nothing
		int iconWidth = (int) Math.ceil(context.getDocumentSize().getWidth());
		int iconHeight = (int) Math.ceil(context.getDocumentSize().getHeight());
		// The icon is painted through a copy so any transform or state it sets stays off the page
		// graphics. The copy is disposed even if painting throws.
		Graphics2D g = (Graphics2D) g2d.create();
		try
		{
			icon.paint(g);
		}
		finally
		{
			g.dispose();
		}
		// The text is moved right of the icon and gets the remaining width, then the shift is
		// undone. The position goes down by the taller of the two, e.g. an icon 32 high beside
		// text 20 high moves it down 32.
		g2d.translate(iconWidth, 0);
		int textHeight = paintHTML(html, width - iconWidth);
		g2d.translate(-iconWidth, Math.max(textHeight, iconHeight));
	}

	/**
	 * @return height of the HTML drawn
	 */
	private int paintHTML(String html, int width)
	{
		JLabel label = new JLabel(html);
		// For text starting with "<html>", Swing keeps the rendered View as this client property.
		// Fixing its width and asking its vertical span gives the wrapped height. Plain text has
		// no View and uses the label's unwrapped preferred height.
		View view = (View) label.getClientProperty(BasicHTML.propertyKey);
		int height;
		if (view != null)
		{
			view.setSize(width, 0);
			height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
		}
		else
		{
			height = label.getPreferredSize().height;
		}
		// The label is in no container, so its size must be set by hand before painting or it
		// paints nothing.
		label.setSize(width, height);
		Graphics2D g = (Graphics2D) g2d.create();
		try
		{
			label.paint(g);
		}
		finally
		{
			g.dispose();
		}
		return height;
	}

	private static SVGDocument loadSVG(URL url)
	{
		try
		{
			SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
			// The image is read by its URL string. A read failure becomes an unchecked exception
			// naming the URL.
			return factory.createSVGDocument(url.toString());
		}
		catch (java.io.IOException e)
		{
			throw new RuntimeException("Could not read image " + url, e);
		}
	}

	@Override
	public String toString()
	{
		return "Page";
	}
}
