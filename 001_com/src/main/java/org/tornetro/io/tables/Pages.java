package org.tornetro.io.tables;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * The pages of a document being drawn. Pages are drawn on in turn; a sub page draws on an area
 * of the page under it, through the same graphics context, until it is discarded. Iterating gives
 * the (non-sub) pages in order.
 */
public class Pages implements Iterable<Page>
{
	private final Source<? extends Graphics2D> graphicsSource;
	private final List<Page> pages = new ArrayList<Page>();
	/** Pages being drawn on, the current one first */
	private final Deque<Page> stack = new ArrayDeque<Page>();
	private Rectangle defaultBounds = null;

	/**
	 * @param graphicsSource gives the graphics context of each new page
	 */
	public Pages(Source<? extends Graphics2D> graphicsSource)
	{
		this.graphicsSource = graphicsSource;
	}

	/**
	 * Give the pages made from now on a size; without one they are unbounded
	 * @param width width of the page
	 * @param height height of the page
	 * @param border border inside the page edges, which is not drawn on
	 */
	public void setDefaultPageSettings(int width, int height, int border)
	{
		// The bounds are inset by the border on every side, e.g. 600 by 800 with border 50 gives x
		// 50, y 50, width 500, height 700.
		defaultBounds = new Rectangle(border, border, width - 2 * border, height - 2 * border);
	}

	/**
	 * Start a new page, drawn on from its top left corner
	 */
	public void newPage()
	{
		Graphics2D g;
		try
		{
			g = graphicsSource.get();
		}
		catch (NoInstanceAvailableException e)
		{
			throw new IllegalStateException("No graphics for a new page", e);
		}
		Page page = new Page(g);
		if (defaultBounds != null)
		{
			// Each page gets its own copy of the default bounds, so setting one page's bounds
			// leaves the default and other pages unchanged.
			page.setBounds(new Rectangle(defaultBounds));
		}
		pages.add(page);
		stack.push(page);
	}

	/**
	 * Start drawing on an area of the current page
	 * @param bounds the area, in the coordinates of the page's graphics
	 * @return the sub page
	 */
	public Page newSubPage(Rectangle bounds)
	{
		// A sub page is built from the graphics of the page drawn on, so it draws through the same
		// context. It is pushed but not added to the page list, so it is neither counted nor
		// iterated.
		Page page = new SubPage(peek());
		// Unlike in newPage, the rectangle is stored as given, not copied.
		page.setBounds(bounds);
		stack.push(page);
		return page;
	}

	/**
	 * Stop drawing on the current page and go back to the one drawn on before it; its drawing
	 * stays
	 */
	public void discardCurrentPage()
	{
		// Popping an empty ArrayDeque throws NoSuchElementException. A discarded real page stays
		// in the page list.
		stack.pop();
	}

	/**
	 * @return the page drawn on
	 */
	public Page currentPage()
	{
		// This is null before the first newPage.
		return stack.peek();
	}

	/**
	 * @return the (non-sub) page nearest to the page drawn on
	 */
	public Page currentRealPage()
	{
		// An ArrayDeque iterates from its head, so the search goes from the most recently pushed
		// page downwards.
		for (Page page : stack)
		{
			if (!(page instanceof SubPage))
			{
				return page;
			}
		}
		return null;
	}

	/**
	 * @return the graphics context of the page drawn on
	 */
	public Graphics2D peek()
	{
		return currentPage().getGraphics();
	}

	/**
	 * @return the number of (non-sub) pages
	 */
	public int nPages()
	{
		return pages.size();
	}

	@Override
	public Iterator<Page> iterator()
	{
		// The view is unmodifiable, so remove on the iterator throws instead of dropping a page.
		return Collections.unmodifiableList(pages).iterator();
	}
}
