/*
 * Renders a bar chart of category items into an ARGB image. The instance paint draws into a
 * reusable buffer and copies the result into the image it returns. The static paint does the work:
 * it clears the background, sets the y-axis limits, groups items by the chosen category and gives
 * each item one slot, with a blank slot between groups. It then draws unselected bars before
 * selected ones, labels each group, and draws the baseline and axis. Bar rectangles are computed
 * once, keyed by item identity, and shared by every drawing pass.
 */
package org.tornetro.graph.generic.category;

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

import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.axis.AxisPainter;
import org.tornetro.properties.Prop;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class CategoryGraphPainter<T extends Comparable<T>>
{	
	/**
	 * Translucent white gradient ends laid over each bar's fill; the unselected pair is more
	 * opaque (alpha 225 and 175 against 200 and 75), so unselected bars look paler than selected
	 * ones.
	 */
	private static final Color UNSELECTED_COLOR2 = new Color(255,255,255,175);
	private static final Color UNSELECTED_COLOR1 = new Color(255,255,255,225);
	private static final Color SELECTED_COLOR2 = new Color(255,255,255,75);
	private static final Color SELECTED_COLOR1 = new Color(255,255,255,200);
	
	/**
	 * Current render and final
	 */
	private BufferedImage img;
	/**
	 * Buffer for rendering before assignment to img
	 */
	private BufferedImage buffer;
	
	/**
	 * Both images start at 1x1, so the first paint at any other size replaces them.
	 */
	public CategoryGraphPainter()
	{
		img = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
		buffer = new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
	}
	
	/**
	 * While the size stays the same, each call returns the same image object, so its content
	 * changes with the next paint.
	 */
	public BufferedImage paint(GraphSettings<T> settings, CategorySource<T> data, Prop<CategorySelect> sortby, CategoryStyle bStyle, CategoryStyle aStyle)
	{
		int width = settings.width().get();
		int height = settings.height().get();
		
		// Images are only reallocated when the size changes; otherwise the old buffer is painted
		// over, and the clearRect in the static paint erases the previous frame.
		if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height)
		{
			buffer = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			img = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		}
		
		Graphics2D g = buffer.createGraphics();
		paint(g, settings, data, sortby, bStyle, aStyle);
		// The finished buffer is drawn onto img in one step, so img is only updated after the
		// whole graph has been painted.
		img.getGraphics().drawImage(buffer, 0, 0, null);
		return img;
	}
	
	/**
	 * Paints the graph in whatever state it has reached 
	 */
	public static <T extends Comparable<T>> void paint(Graphics2D g, GraphSettings<T> settings, CategorySource<T> data, Prop<CategorySelect> sortby, CategoryStyle bStyle, CategoryStyle aStyle)
	{
		Insets insets = settings.insets();
		// Empty data skips bar layout and shows the nullData message instead.
		boolean empty = isDataNull(data);

		int width = settings.width().get();
		int height = settings.height().get();
		CategorySelect sortBy = sortby.get();
		Axis axis = settings.yAxis().get();

		if (settings.quality().get())
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Saves the caller's transform so it can be restored at the end, because the plot code
		// below replaces it with a translation.
		AffineTransform t = g.getTransform();
		
		g.setBackground(settings.background().get());
		g.clearRect(0, 0, width, height);

		//Set limits
		if (settings.zoomed().get() || empty)
		{
			axis.setLimits(axis.zoomedMin().get(), axis.zoomedMax().get(), false);
		}
		else
		{
			double yMin=0;
			double yMax=0;

			// Autoscale folds each item's value range into the limits, taking val(0) as the low
			// end and val(1) as the high end; ranges [1,4] and [-2,3] give limits -2 and 4.
			if (axis.autoscale().get())
			{
				yMin=Double.POSITIVE_INFINITY;
				yMax=Double.NEGATIVE_INFINITY;
			
				for (CategoryItem<T> item : data.items())
				{
					//Calculate min/max
					Vec v = Vecs.range(item.value());
					yMin=Math.min(v.val(0), yMin);
					yMax=Math.max(v.val(1), yMax);
				}
			}
			
			if (axis.autoscale().get())
				axis.setLimits(yMin, yMax, true);
			else
				axis.setLimits(axis.defaultMin().get(), axis.defaultMax().get(), false);

		}
		
		//The area to draw into
		Rectangle2D plot = calculatePlotArea(insets, width, height);
		//The area to clip data to
		Rectangle2D data2 = calculatePlotArea(insets, width, height);
		//And move origin
		g.setTransform(AffineTransform.getTranslateInstance(insets.left, insets.top));

		//Paint underlayer
		g.setColor(Color.white);
		g.fill(plot);

		AxisPainter.paintUnderlayer(g, plot, axis, settings.yStyle().get());

		// Saved so the clip to the data area applies only to the bars and is removed before the
		// labels below the plot are drawn.
		Shape oldClip = g.getClip();
		if (empty)
		{
			// The message is centred on the full width and placed one font height above the
			// vertical middle.
			int wd = g.getFontMetrics().stringWidth(settings.nullData().get());
			g.setColor(Color.black);
			g.drawString(settings.nullData().get(), width / 2 - wd / 2, height / 2
					- g.getFontMetrics().getHeight());
		}
		else
		{
			g.clip(data2);

			//sort data by category
			List<List<CategoryItem<T>>> cats = sortByCategory(data, sortBy);
			//Determine overall slot width, and per-category width
			double slotWidth = calculateWidth(plot, calculateTotalSpacing(cats));
			//calculate bounds of bars
			Map<CategoryItem<T>,Rectangle> bounds = calculateBounds(axis, plot, cats, slotWidth);

			g.setFont(new Font("arial", Font.PLAIN, 10));

			// Unselected items are drawn first and selected items second, so selected bars are
			// painted over their neighbours.
			drawData(g, data.items(), bounds, plot, axis, sortBy, false, settings, aStyle, bStyle);
			drawData(g, data.items(), bounds, plot, axis, sortBy, true, settings, aStyle, bStyle);

			g.setClip(oldClip);

			// n is the first slot of each group, and each label is centred at (n + size/2) *
			// slotWidth; groups of 3 and 2 with slotWidth 100 put labels at x 150 and 500, 16
			// pixels below the plot.
			int n = 0;
			// Labels use the style of the grouping category, while bars are coloured with the
			// other category's style.
			CategoryStyle labelStyle = sortBy == CategorySelect.A ? aStyle : bStyle;
			for (List<CategoryItem<T>> c : cats)
			{
				String label = labelStyle.name(sortBy == CategorySelect.A ? c.get(0).a() : c.get(0).b());
				
				g.drawString(label, (int) ((n + (c.size() / 2.0)) * slotWidth)
						- g.getFontMetrics().stringWidth(label) / 2, (int) (plot.getMaxY())
						+ 16);
				n += c.size() + 1;
			}
		}


		g.setColor(Color.black);
		g.setStroke(new BasicStroke());

		g.drawLine((int) plot.getMinX(), (int) plot.getMaxY(), (int) plot.getMaxX(),
				(int) plot.getMaxY());


		AxisPainter.paintLineAndTitle(g, plot, axis, settings.yStyle().get(), insets);
		
		g.setTransform(t);

	}

	/**
	 * Total number of slots: one per item, plus one space
	 * between consecutive categories
	 */
	static <T> int calculateTotalSpacing(List<List<CategoryItem<T>>> cats)
	{
		int tot = 0;
		for (List<CategoryItem<T>> cat : cats)
		{
			tot += cat.size() + 1;
		}
		// With no categories the result is -1.
		tot--; //No last space
		return tot;
	}

	/**
	 * Uses floating-point division, so zero spacings gives infinity rather than an exception.
	 */
	static double calculateWidth(Rectangle2D plotArea, int spacings)
	{
		double w = plotArea.getWidth();
		return w / spacings;
	}

	/**
	 * Plot area in coordinates already shifted by the insets; a 400x300 graph with insets of 10 on
	 * every side gives 0,0,380,280.
	 */
	static Rectangle2D calculatePlotArea(Insets insets, int width, int height)
	{
	
		return new Rectangle2D.Double(0, 0, width - (insets.left + insets.right), height
				- (insets.top + insets.bottom));
	}

	static <T> Map<CategoryItem<T>,Rectangle> calculateBounds(Axis axis,
			Rectangle2D plot, List<List<CategoryItem<T>>> cats, double slotWidth)
	{
		// An identity map gives each item its own rectangle even when two items are equal.
		Map<CategoryItem<T>,Rectangle> result = new IdentityHashMap<CategoryItem<T>,Rectangle>();
		
		// Each bar is inset by a sixth of its slot on both sides; slotWidth 100 gives margin 16
		// and a bar width of 68.
		int margin = (int) (slotWidth / 6);
		
		int n = 0;
		
		for (List<CategoryItem<T>> catList : cats)
		{
			for (CategoryItem<T> c : catList)
			{
				//For now, just bars
				int x = (int) (slotWidth * n);
				// The bar top comes from the first value component, and its height runs from there
				// to the plot bottom.
				int y = tranform(plot, axis, c.value().val(0));
				Rectangle r = new Rectangle(x+margin, y, (int)slotWidth - margin - margin, (int)(plot.getHeight() - y));
				result.put(c, r);					
				n++;
			}
			// This extra step leaves the empty gap slot after each group, matching
			// calculateTotalSpacing.
			n++;
		}
		return result;	
	}

	static <T> List<List<CategoryItem<T>>> sortByCategory(CategorySource<T> data, CategorySelect sortBy)
	{
		// Groups follow the order in which data.a() or data.b() yields categories. Items are
		// matched by reference (==), so an item joins a group only if it holds that exact category
		// object. Empty groups are dropped so they take no slot.
		Iterable<?> categories = sortBy == CategorySelect.A ? data.a() : data.b();

		List<List<CategoryItem<T>>> sorted = new LinkedList<List<CategoryItem<T>>>();

		for (Object category : categories)
		{
			List<CategoryItem<T>> l = new LinkedList<CategoryItem<T>>();
			for (CategoryItem<T> item : data.items())
			{
				if (category(item, sortBy) == category)
				{
					l.add(item);
				}
			}
			if (!l.isEmpty())
				sorted.add(l);
		}
		return sorted;
	}

	private static <T extends Comparable<T>> void drawData(Graphics2D g, Iterable<CategoryItem<T>> data, Map<CategoryItem<T>,Rectangle> bounds, Rectangle2D plot, Axis axis,
			CategorySelect sortBy, boolean selectedData, GraphSettings<T> settings, CategoryStyle aStyle, CategoryStyle bStyle)
	{
		for (CategoryItem<T> item : data)
		{
			// Items with no rectangle in bounds are skipped.
			if (!bounds.containsKey(item))
				continue; //skip - was empty
				
			T id = item.id();
			Rectangle r = bounds.get(item);
			int top = (int) r.getMinY();
			int x = (int) r.getCenterX();
			
			
			// The style and cat both follow the other category, so within a group the colours tell
			// the items apart.
			CategoryStyle style = (sortBy == CategorySelect.A ? bStyle : aStyle);
			Paint c2d;
			Stroke c3d;
			Paint gp;
			Object cat = sortBy == CategorySelect.A ? item.b() : item.a();
			
			//Items with a negative id are drawn as selected
			if ((id instanceof Integer && ((Integer) id).intValue() < 0)
					|| settings.selection().get().selectionContains(id))
			{
				//Items for this pass?
				if (!selectedData)
					continue;

				c2d = style.paint(cat);
				c3d = style.stroke(cat);

				// Selected bars keep the style's stroke, while unselected ones below get a dashed
				// 2-on, 2-off outline.
				gp = selectedOverlay(r, top);
			}
			else
			{
				//Items for this pass?
				if (selectedData)
					continue;

				c2d = style.paint(cat);
				c3d = new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1, new float[]{2,2}, 0);

				gp = unselectedOverlay(r, top);
			}

			
			
			// Layers in order: the style's paint, the white gradient, gloss over the top 64
			// pixels, a four-pixel shadow on the right, then the outline.
			if (item.showBar())
			{
				g.setPaint(c2d);
				g.fill(r);

				g.setPaint(gp);
				g.fill(r);
				
				GraphPainterUtils.paintGloss(g, (int) r.getMinX(), (int) r.getMinY(), (int) r.getWidth(), 64);

				g.setStroke(new BasicStroke());
				
				for (int j = 1; j < 5; j++)
				{
					// j from 1 to 4 gives shadow alphas of 160, 120, 80 and 40, fading away from
					// the bar.
					g.setColor(new Color(100, 100, 100, 200 - 40 * j));
					g.drawLine((int) r.getMaxX() + j, top + j, (int) r.getMaxX() + j, (int) r.getMaxY());
				}
	
				g.setColor(Color.darkGray);
				
				g.setStroke(c3d);
				g.draw(r);
			}
			
			if (item.showValueLine())
			{
				g.setStroke(c3d);
				g.drawLine((int) r.getMinX(), top, (int) r.getMaxX(), top);
			}
			
			// Needs at least four value components; val(0) is the mean and val(3) the error, drawn
			// as an 8-pixel-wide box from mean+error to mean-error.
			if (item.showError() && item.value().size() >= 4)
			{
				//assume mean + error
				int uTop =  tranform(plot, axis, item.value().val(0)+item.value().val(3));
				int lTop =  tranform(plot, axis, item.value().val(0)-item.value().val(3));

				g.setColor(Color.black);
				g.setStroke(new BasicStroke(1));
				g.drawRect(x-4, uTop, 8, lTop-uTop);
		
				//Do we show range too?
				if (item.showRange())
				{
					// Whiskers join the val(1) and val(2) points to the box, with 8-pixel caps.
					int aTop =  tranform(plot, axis, item.value().val(1));
					int aBottom =  tranform(plot, axis, item.value().val(2));			

					g.setStroke(new BasicStroke(1));
					g.drawLine(x, aTop, x, lTop);
					g.drawLine(x, aBottom, x, uTop);
					
					g.drawLine(x-4, aTop, x+4, aTop);
					g.drawLine(x-4, aBottom, x+4, aBottom);
				}
			
			}
			else if (item.showRange() && item.value().size() >= 3)
			{
				int aTop =  tranform(plot, axis, item.value().val(1));
				int aBottom =  tranform(plot, axis, item.value().val(2));			

				g.setColor(Color.black);
				g.setStroke(new BasicStroke(1));
				g.drawLine(x, aTop, x, aBottom);

				g.drawLine(x-4, aTop, x+4, aTop);
				g.drawLine(x-4, aBottom, x+4, aBottom);				
			}
		}

	}
	
	private static GradientPaint selectedOverlay(Rectangle r, int top)
	{
		return new GradientPaint((int) r.getMinX(), top, SELECTED_COLOR1, (int) r.getMaxX(), top, SELECTED_COLOR2);
	}
	
	private static GradientPaint unselectedOverlay(Rectangle r, int top)
	{
		return new GradientPaint((int) r.getMinX(), top, UNSELECTED_COLOR1, (int) r.getMaxX(), top, UNSELECTED_COLOR2);
	}
	
	/**
	 * Flips the axis fraction into screen y, which grows downward: 0 maps to the plot bottom and 1
	 * to the top; height 200 and fraction 0.25 give y 150.
	 */
	private static int tranform(Rectangle2D plot, Axis axis, double value)
	{

		return (int) (plot.getHeight() - (plot.getHeight() * axis.dataToAxis(value)));
	}

	private static <T> Object category(CategoryItem<T> item, CategorySelect sortBy)
	{
		return sortBy == CategorySelect.A ? item.a() : item.b();
	}

	/**
	 * Returns true if {@link CategorySource} is null or empty
	 */
	private static <T> boolean isDataNull(CategorySource<T> data)
	{
		if (data == null)
			return true;

		// Any missing part counts as empty, as does having no items.
		if ( (data.a() == null) || 
			 (data.b() == null) ||
			 (data.items() == null) )
			return true;

		if (!data.items().iterator().hasNext())
			return true;

		return false;
	}

}
