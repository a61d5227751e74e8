package org.tornetro.graph.scatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Icon;

import org.tornetro.collection.CList;
import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.GraphSettings;

/**
 * Icon to render a legend for a set of scatter graph views. Will attempt to render
 * a given set of shared fields into a legend, based on the tooltip functionality
 * for those views
 */
public class ScatterGraphLegend implements Icon {

	/**
	 * Keyed by the opaque RGB of each series colour, so series that differ only in alpha share an
	 * entry. The TreeMap orders entries by that int.
	 */
	private final Map<Integer,Map<String,String>> toolTipsByColor;

	/**
	 * Only getIconHeight measures with this instance. paintIcon measures with the graphics it is
	 * passed.
	 */
	private final Graphics g;
		
	private final GraphSettings s;
	
	/**
	 * @param g Graphics instance for rendering the icon
	 * @param s GraphSettings instance to define the icon size
	 */
	public ScatterGraphLegend(Graphics g, GraphSettings s) {
		this.g = g;
		this.s = s;
		toolTipsByColor = new TreeMap<Integer,Map<String,String>>();
	}

	/**
	 * @return size of legend
	 */
	public int size() {
		return toolTipsByColor.size();
	}
	
	/**
	 * @param view view to extract data from
	 * @param sharedField copy set to use for selecting the appropriate data
	 * @param sharedValues possible values of sharedField to be part of the legend
	 */
	public void addData(ScatterGraphView view, String sharedField, Set<String> sharedValues) {
		ScatterGraphDataSource source = view.getDataSource();
		DataAreaRenderer<ScatterData> tooltips = ScatterGraphActions.getTooltips(view, source);
		if (tooltips != null) {
			for (ScatterData data : source.value().get()) {
				Map<String,String> toolTips = tooltips.shouldRender(data) ? tooltips.getRenderedData(data) : null;
				// Only non-empty series with a rendered tooltip whose sharedField value is in
				// sharedValues are added.
				if (toolTips != null && data.size() > 0 && toolTips.containsKey(sharedField) && sharedValues.contains(toolTips.get(sharedField))) {
					Integer rgb = new Color(data.color().getRed(), data.color().getGreen(), data.color().getBlue()).getRGB();
					if (toolTipsByColor.containsKey(rgb)) {
						// The stored map is the one returned by getRenderedData, and it is pruned
						// in place. Fields whose values differ between series of this colour are
						// dropped. Fields missing from later series are kept.
						Map<String,String> t = toolTipsByColor.get(rgb);
						
						for (Map.Entry<String,String> e : toolTips.entrySet()) {
							if (t.containsKey(e.getKey()) && !t.get(e.getKey()).equals(e.getValue())) {
								t.remove(e.getKey());
							}
						}
					} else {
						// The first series of a colour supplies the starting fields.
						toolTipsByColor.put(rgb, toolTips);
					}
				}
			}
		}
	}
	
	/**
	 * @param view view to extract data from
	 */
	public void addData(ScatterGraphView view) {
		ScatterGraphDataSource source = view.getDataSource();
		DataAreaRenderer<ScatterData> tooltips = ScatterGraphActions.getTooltips(view, source);
		if (tooltips != null) {
			for (ScatterData data : source.value().get()) {
				Map<String,String> toolTips = tooltips.shouldRender(data) ? tooltips.getRenderedData(data) : null;
				// Same merge as the filtered overload, but every non-empty series with a rendered
				// tooltip is added.
				if (toolTips != null && data.size() > 0) {
					Integer rgb = new Color(data.color().getRed(), data.color().getGreen(), data.color().getBlue()).getRGB();
					if (toolTipsByColor.containsKey(rgb)) {
						Map<String,String> t = toolTipsByColor.get(rgb);
						
						for (Map.Entry<String,String> e : toolTips.entrySet()) {
							if (t.containsKey(e.getKey()) && !t.get(e.getKey()).equals(e.getValue())) {
								t.remove(e.getKey());
							}
						}
					} else {
						toolTipsByColor.put(rgb, toolTips);
					}
				}
			}
		}		
	}
	
	private static final int padding = 3;
	
	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		int maxFieldCount = 0;
		int maxStringWidth = 0;
		for (Map<String,String> toolTips : toolTipsByColor.values()) {
			maxFieldCount = Math.max(maxFieldCount, toolTips.size());
			for (Map.Entry<String, String> entry : toolTips.entrySet()) {
				String str = entry.getKey() + " : " + entry.getValue();
				maxStringWidth = Math.max(maxStringWidth, g.getFontMetrics().stringWidth(str));
			}
		}
		int size = g.getFontMetrics().getHeight();
		// Column width fits the swatch, the padding, the widest "key : value" text and 5 more
		// pixels. For example, width 400, size 15 and widest 100 give 400 / 123 = 3 columns.
		int cols = s.width().get() / (size + padding + maxStringWidth + 5);
		if (cols < 1) cols = 1;
		int colWidth = s.width().get() / cols;
		int xPos = x, yPos = y;
		// Row count is rounded up, so 7 entries in 3 columns give 3 rows.
		int lines = toolTipsByColor.size() / cols;
		
		if (lines * cols < toolTipsByColor.size()) lines++;
		
		g.setColor(s.background().get());
		// Each row is as tall as the longest field list plus 5 pixels.
		g.fillRect(x, y, getIconWidth(), lines * (maxFieldCount * size + 5));
		
		for (Map.Entry<Integer, Map<String, String>> toolTips : toolTipsByColor.entrySet()) {
			g.setColor(new Color(toolTips.getKey()));
			g.fillRect(xPos, yPos, size, size);
			g.setColor(Color.black);
			g.drawRect(xPos, yPos, size, size);
			
			int i = 0;
			for (Map.Entry<String, String> field : toolTips.getValue().entrySet()) {
				// Field i has its baseline at (i + 1) * size below the row top, 3 pixels right of
				// the swatch.
				g.drawString(field.getKey() + " : " + field.getValue(), xPos + size + padding, yPos + (i + 1) * size);
				i++;
			}
			
			xPos += colWidth;
			// Wraps to a new row once another column would extend past the icon width.
			if (xPos + colWidth - x > s.width().get()) {
				xPos = x;
				yPos += maxFieldCount * size + 5;
			}
		}
	}

	@Override
	public int getIconWidth() {
		return s.width().get();
	}
	
	@Override
	public int getIconHeight() {
		int maxFieldCount = 0;
		int maxStringWidth = 0;
		for (Map<String,String> toolTips : toolTipsByColor.values()) {
			maxFieldCount = Math.max(maxFieldCount, toolTips.size());
			for (Map.Entry<String, String> entry : toolTips.entrySet()) {
				String str = entry.getKey() + " : " + entry.getValue();
				maxStringWidth = Math.max(maxStringWidth, g.getFontMetrics().stringWidth(str));
			}
		}
		int size = g.getFontMetrics().getHeight();
		// This layout must stay in step with paintIcon.
		int cols = s.width().get() / (size + padding + maxStringWidth + 5);
		if (cols < 1) cols = 1;
		int colWidth = s.width().get() / cols;
		int lines = toolTipsByColor.size() / cols;
		
		if (lines * cols < toolTipsByColor.size()) lines++;
		
		return lines * (maxFieldCount * size + 5);
	}

}
