package org.tornetro.graph.category;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tornetro.collection.CCollection;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.axis.AxisPainter;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Painter for a Category graph
 */
public class CategoryGraphPainter {

	private static final Color UNSELECTED_COLOR2 = new Color(255, 255, 255, 175);
	private static final Color UNSELECTED_COLOR1 = new Color(255, 255, 255, 225);
	private static final Color SELECTED_COLOR2 = new Color(255, 255, 255, 75);
	private static final Color SELECTED_COLOR1 = new Color(255, 255, 255, 200);

	/**
	 * BufferedImage containing the graph image.
	 * Initially set to a 1px on a side empty image.
	 */
	private BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	/**
	 * {@link BufferedImage} used to paint into
	 */
	private BufferedImage buffer = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);

	/**
	 * Paint an image of the graph and return it.
	 * Does not dispose the image afterwards.
	 * Must only be called by 1 thread.
	 * The returned image is reused and redrawn when this method is
	 * called again, so clients should not expect it to stay the same
	 * between the two calls
	 * 
	 * @param settings 
	 * @param source 
	 * @param bStyle 
	 * @param aStyle 
	 * @param sortBy 
	 * @return image
	 */
	public BufferedImage paint(GraphSettings settings, CategorySource source, Prop<CategorySelect> sortBy, CategoryStyle bStyle, CategoryStyle aStyle) {
		int w = settings.width().get();
		int h = settings.height().get();

		// A size change reallocates both images, so a previously returned img is replaced rather
		// than resized; same size reuses both and the caller's image is overwritten.
		if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
			this.buffer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			this.img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		}

		// The graphics context is never disposed here, so a new one is created on every call.
		Graphics2D g = buffer.createGraphics();

		paint(g, settings, source, sortBy, bStyle, aStyle);

		// Painting goes into buffer first and is then copied to img, so the returned image only
		// changes in one drawImage step rather than during the whole paint.
		img.getGraphics().drawImage(buffer, 0, 0, null);
		return img;
	}

	/**
	 * Paint the graph using the given Graphics2D.
	 * Must only be called by 1 thread
	 * 
	 * @param g
	 * @param settings 
	 * @param source 
	 * @param bStyle 
	 * @param aStyle 
	 * @param sortBy 
	 */
	public static void paint(Graphics2D g, GraphSettings settings, CategorySource source, Prop<CategorySelect> sortBy, CategoryStyle bStyle, CategoryStyle aStyle) {
		Insets insets = settings.insets();
		boolean isDataNull = isDataNull(source);
		int w = settings.width().get();
		int h = settings.height().get();
		CategorySelect catSel = sortBy.get();
		
		Axis y = settings.yAxis().get();

		if (settings.quality().get()) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}

		// Saved so the caller's transform is restored at the end after the translate to the plot
		// area.
		AffineTransform at = g.getTransform();

		g.setBackground(settings.background().get());
		g.clearRect(0, 0, w, h);

		// Calculate y axis range
		if (settings.zoomed().get() || isDataNull) {
			y.setLimits(y.zoomedMin().get(), y.zoomedMax().get(), false);
		} else {
			double min = 0;
			double max = 0;
			if (y.autoscale().get()){
				// Starting at the infinities means any item range replaces them; Vecs.range is
				// taken to give min at index 0 and max at index 1.
				min = Double.POSITIVE_INFINITY;
				max = Double.NEGATIVE_INFINITY;
				for (CategoryItem item : source.items()) {
					Vec range = Vecs.range(item.value());
					min = Math.min(range.val(0), min);
					max = Math.max(range.val(1), max);
				}
			}

			if (y.autoscale().get()) {
				y.setLimits(min, max, true);
			} else {
				y.setLimits(y.defaultMin().get(), y.defaultMax().get(), false);
			}
		}

		// box and clip are separate objects of the same area so clipping cannot alter the box used
		// for layout.
		Rectangle2D box = calculatePlotArea(insets, w, h);

		Rectangle2D clip = calculatePlotArea(insets,  w, h);

		// From here on, coordinates are relative to the top-left of the plot area.
		g.setTransform(AffineTransform.getTranslateInstance(insets.left, insets.top));

		g.setColor(Color.white);
		g.fill(box); // fill background of plot area
		
		AxisPainter.paintUnderlayer(g, box, y, settings.yStyle().get());

		Shape previousClip = g.getClip();
		if (isDataNull) {
			String message = settings.nullData().get();
			int wMsg = g.getFontMetrics().stringWidth(message);
			g.setColor(Color.black);
			// The message is centred horizontally on the whole width but drawn in plot-area
			// coordinates, shifted by the insets.
			g.drawString(message, w / 2 - wMsg / 2, h / 2 - g.getFontMetrics().getHeight());
		} else {
			g.clip(clip); // clip to inside plot area

			// Sort the data.
			// Result is a list of lists containing the items in each category.
			// The order of the top level list represents the order of the categories of interest,
			// and the order of items in each of the sub-lists represents the order in which
			// they will be displayed.
			List<List<CategoryItem>> grouped = sortByCategory(source, catSel);

			// width of each item site in pixels
			double width = calculateWidth(box, calculateTotalSpacing(grouped));

			// take each item and transform it and any associated rectangle (bar) to pixels
			Map<CategoryItem, Rectangle> transformed = calculateBounds(y, box, grouped, width);
			
			// Draw a rectangle for each category
			g.setFont(new Font("arial", Font.PLAIN, 10));

			// Unselected items are drawn first and selected ones second, so selected bars sit on
			// top of their neighbours.
			drawData(g, source.items(), transformed, box, y, catSel, false, settings, aStyle, bStyle);
			drawData(g, source.items(), transformed, box, y, catSel, true, settings, aStyle, bStyle);

			// The clip is restored before the category labels, which are drawn below the plot area
			// and would otherwise be clipped away.
			g.setClip(previousClip);

			int spacing = 0;
			CategoryStyle style = catSel == CategorySelect.A ? aStyle : bStyle;
			for (List<CategoryItem> items : grouped) {
				// Every group from sortByCategory is non-empty, so items.get(0) exists; all items
				// in a group share the category being named.
				String name = style.name(catSel == CategorySelect.A ? items.get(0).a() : items.get(0).b());
				// Label centre in site units: a group of 3 starting at spacing 4 centres at 5.5
				// sites, times width in pixels.
				int cCenter = (int) ((spacing + ((double) items.size()) / 2d) * width);
				int offsetHalf = g.getFontMetrics().stringWidth(name) / 2;
				g.drawString(name, cCenter - offsetHalf, (int) box.getMaxY() + 16);
				// One extra site skips the gap between categories, matching calculateBounds.
				spacing += items.size() + 1;
			}
		}

		g.setColor(Color.black);
		g.setStroke(new BasicStroke());
		// draw baseline
		g.drawLine((int) box.getMinX(), (int) box.getMaxY(), (int) box.getMaxX(),(int)  box.getMaxY());
		
		AxisPainter.paintLineAndTitle(g, box, y, settings.yStyle().get(), insets);
		
		g.setTransform(at);
	}

	/**
	 * @param box 
	 * @param totalSpacing
	 * @return width
	 */
	static double calculateWidth(Rectangle2D box, int totalSpacing) {
		return box.getWidth() / totalSpacing;
	}

	/**
	 * @param insets
	 * @param w
	 * @param h
	 * @return area for the box
	 */
	static Rectangle2D calculatePlotArea(Insets insets, int w, int h) {
		return new Rectangle2D.Double(0d, 0d, 
				w - (insets.left + insets.right), 
				h - (insets.top + insets.bottom));
	}

	/**
	 * @param y 
	 * @param box
	 * @param width
	 * @param grouped 
	 * @return bounds
	 */
	static Map<CategoryItem, Rectangle> calculateBounds(Axis y, Rectangle2D box, List<List<CategoryItem>> grouped, double width) {
		Map<CategoryItem, Rectangle> transformed = new IdentityHashMap<CategoryItem, Rectangle>();
		int margin = (int) (width / 6);
		int spacing = 0;
		for (List<CategoryItem> items : grouped) {
			for (CategoryItem item : items) {
				int x = (int) (width * spacing);
				// Only value index 0 sets the bar top.
				int y0 = tranform(box, y, item.value().val(0));
				Rectangle rec = new Rectangle(x + margin, y0, 
						(int) width - margin - margin, (int) (box.getHeight() - y0));
				transformed.put(item, rec);
				spacing++;
			}
			spacing++;
		}
		return transformed;
	}

	/**
	 * @param grouped 
	 * @return number of site units to fill the data area
	 */
	static int calculateTotalSpacing(List<List<CategoryItem>> grouped) {
		int spacing = 0;
		for (List<CategoryItem> items : grouped) {
			spacing += items.size(); 
			spacing++; // extra spacing between categories
		}
		spacing--; // don't need space at end
		return spacing;
	}

	/**
	 * @param source 
	 * @param catSel 
	 * @return sorted data
	 */
	static List<List<CategoryItem>> sortByCategory(CategorySource source, CategorySelect catSel) {
		Iterable<?> cats = catSel == CategorySelect.A ? source.a() : source.b();
		List<List<CategoryItem>> grouped = new LinkedList<List<CategoryItem>>();
		for (Object cat : cats) {
			List<CategoryItem> items = new LinkedList<CategoryItem>();
			for (CategoryItem possible : source.items()) {
				// Matching is by reference, so an item's category must be the very object listed
				// by the source.
				if (category(possible, catSel) == cat) {
					items.add(possible);
				}
			}
			if (!items.isEmpty()) {
				grouped.add(items);
			}
		}
		return grouped;
	}

	/**
	 * @param g
	 * @param items 
	 * @param sizes 
	 * @param box
	 * @param y 
	 * @param catSel 
	 * @param second 	if true, just draw the selected second pass.
	 * @param settings 
	 * @param aStyle 
	 * @param bStyle 
	 */
	private static void drawData(Graphics2D g, Iterable<CategoryItem> items, Map<CategoryItem, Rectangle> sizes, Rectangle2D box, Axis y, CategorySelect catSel, boolean second, GraphSettings settings, CategoryStyle aStyle, CategoryStyle bStyle) {
		for (CategoryItem item : items) {
			if (!sizes.containsKey(item)) {
				continue;
			}
			Integer id = item.id();
			Rectangle bar = sizes.get(item);
			int y0 = (int) bar.getMinY();
			int mid = (int) bar.getCenterX();

			GradientPaint overlay;
			Paint paint;
			Stroke stroke;
			
			CategoryStyle style = catSel == CategorySelect.A ? bStyle : aStyle;
			// The bar colour comes from the other category than the one grouping the bars, using
			// the style of that other category.
			Object cat = catSel == CategorySelect.A ? item.b() : item.a();
			
			// Items with a negative id are always treated as selected and drawn on the second
			// pass.
			if (id >= 0 && !((CCollection<?>) settings.selection().get()).contains(id)) {
				// this is not selected
				if (second) {
					// This draw is the second pass and it should only affect
					// selected elements
					continue;
				}
				paint = style.paint(cat);
				stroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f, new float[] { 2f, 2f }, 0);		
				overlay = unselectedOverlay(bar, y0); 
			} else {
				// The item is selected
				if (!second) {
					// Don't draw if this isn't the second pass.
					continue;
				}
				paint = style.paint(cat);
				stroke = style.stroke(cat);
				overlay = selectedOverlay(bar, y0);
			}
			
			if (item.showBar()) {
				g.setPaint(paint);
				g.fill(bar);

				g.setPaint(overlay);
				g.fill(bar);

				GraphPainterUtils.paintGloss(g, (int) bar.getMinX(), (int) bar.getMinY(), (int) bar.getWidth(), 64);

				// Drop shadow to the right of the bar
				g.setStroke(new BasicStroke());
				// Four one-pixel lines with alpha 160, 120, 80, 40 fade the shadow out to the
				// right.
				for (int i = 1; i < 5; i++) {
					g.setColor(new Color(100, 100, 100, 200 - i * 40));
					g.drawLine((int) bar.getMaxX() + i, y0 + i, (int) bar.getMaxX() + i, (int) bar.getMaxY());
				}
				g.setColor(Color.darkGray);

				g.setStroke(stroke);
				g.draw(bar);
			}

			if (item.showValueLine()) {
				g.setStroke(stroke);
				g.drawLine((int) bar.getMinX(), y0, (int) bar.getMaxX(), y0);
			}

			// Draw the error bar
			if (item.showError() && item.value().size() >= 4) {
				int y1 = tranform(box, y, item.value().val(0) + item.value().val(3));
				int y2 = tranform(box, y, item.value().val(0) - item.value().val(3));
				g.setColor(Color.black);
				g.setStroke(new BasicStroke(1f));
				g.drawRect(mid - 4, y1, 8, y2 - y1);

				if (item.showRange()) {
					// Indexes 1 and 2 hold the range ends; whiskers join them to the error box
					// edges.
					int y3 = tranform(box, y, item.value().val(1));
					int y4 = tranform(box, y, item.value().val(2));
					g.setStroke(new BasicStroke(1f));
					g.drawLine(mid, y3, mid, y2);
					g.drawLine(mid, y4, mid, y1);
					g.drawLine(mid - 4, y3, mid + 4, y3);
					g.drawLine(mid - 4, y4, mid + 4, y4);
				}
			} else if (item.showRange() && item.value().size() >= 3) {
				// Item should show the range, but not the error bar
				int y1 = tranform(box, y, item.value().val(1));
				int y2 = tranform(box, y, item.value().val(2));
				g.setColor(Color.black);
				g.setStroke(new BasicStroke(1f));
				g.drawLine(mid, y1, mid, y2);
				g.drawLine(mid - 4, y1, mid + 4, y1);
				g.drawLine(mid - 4, y2, mid + 4, y2);
			}
		}
	}

	/**
	 * @param bar 
	 * @param y0 
	 * @return horizontal gradient overlay for a selected bar
	 */
	private static GradientPaint selectedOverlay(Rectangle bar, int y0) {
		return new GradientPaint((int) bar.getMinX(), y0, SELECTED_COLOR1, (int) bar.getMaxX(), y0, SELECTED_COLOR2);
	}
	/**
	 * @param bar 
	 * @param y0 
	 * @return horizontal gradient overlay for an unselected bar
	 */
	private static GradientPaint unselectedOverlay(Rectangle bar, int y0) {
		return new GradientPaint((int) bar.getMinX(), y0, UNSELECTED_COLOR1, (int) bar.getMaxX(), y0, UNSELECTED_COLOR2);
	}

	/**
	 * @param box 
	 * @param y 
	 * @param d 
	 * @return pixel value
	 */
	private static int tranform(Rectangle2D box, Axis y, double d) {
		// Maps a data value to a y pixel, flipping so that axis position 0 lands at the bottom of
		// the box.
		return (int) (box.getHeight() - (box.getHeight() * y.dataToAxis(d)));
	}


	/**
	 * @param item 
	 * @param catSel 
	 * @return A or B category of the item, depending on the selection
	 */
	private static Object category(CategoryItem item, CategorySelect catSel) {
		return catSel == CategorySelect.A ? item.a() : item.b();
	}


	/**
	 * @param source
	 * @return true if no data to plot
	 */
	private static boolean isDataNull(CategorySource source) {
		if (source == null) {
			return true;
		}
		if (source.a() == null || source.b() == null || source.items() == null) {
			return true;
		}
		// A source with sets but no items also counts as no data.
		return !source.items().iterator().hasNext();
	}

}
