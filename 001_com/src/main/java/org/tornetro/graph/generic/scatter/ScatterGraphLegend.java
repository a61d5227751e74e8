/*
 * Builds a legend for a scatter graph by collecting tooltip key/value pairs from each drawn data
 * item and grouping them under that item's opaque RGB colour. Either addData overload asks the
 * view's tooltip renderer about every item and merges the results into the shared colour map, so
 * it must run before painting or sizing. paintIcon and getIconHeight repeat the same grid
 * arithmetic: the column count comes from the graph width and the widest text line, and the row
 * count from the number of colours.
 */
package org.tornetro.graph.generic.scatter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Icon;

import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.generic.GraphSettings;

public class ScatterGraphLegend<T extends Comparable<T>> implements Icon {

    /**
     * Keyed by getRGB of an alpha-free colour, so items that differ only in transparency share one
     * entry; the TreeMap paints swatches in ascending signed int order.
     */
    private final Map<Integer, Map<String, String>> toolTipsByColor;
    /**
     * Used only by getIconHeight to measure text; painting measures with the Graphics it receives.
     */
    private final Graphics g;
    private final GraphSettings<T> settings;

    /**
     * @param graphics Graphics context used to measure the legend
     * @param settings the parent graph's settings
     */
    public ScatterGraphLegend(Graphics graphics, GraphSettings<T> settings) {
        g = graphics;
        this.settings = settings;
        toolTipsByColor = new TreeMap<Integer, Map<String, String>>();
    }

    public int size() {
        return toolTipsByColor.size();
    }

    public Set<Integer> getColors() {
        return toolTipsByColor.keySet();
    }

    public Map<String, String> getData(Color c) {
        // Keys were built with alpha 255, so a translucent colour such as Color(255,0,0,128) finds
        // no entry even when opaque red has one.
        return toolTipsByColor.get(c.getRGB());
    }

    /**
     * Like the other overload, but keeps only items whose rendered value for category is one of
     * seriesKeys; items with no category entry are skipped.
     */
    public void addData(ScatterGraphView<T> scatterGraphView, String category, Set<String> seriesKeys) {
        ScatterGraphDataSource<T> data = scatterGraphView.getDataSource();
        DataAreaRenderer renderer = ScatterGraphActions.getTooltips(
                scatterGraphView, data);

        if (renderer != null) {
            for (ScatterData scatterData : ScatterGraphDataMapDefault.iterable(data.value().get())) {

                Map<String, String> renderedData = null;
                if (renderer.shouldRender(scatterData)) {
                    renderedData = renderer.getRenderedData(scatterData);
                }
                // Items with size 0 add nothing even when the renderer returns data.
                if (renderedData != null && scatterData.size() > 0) {
                    if (renderedData.containsKey(category) && seriesKeys.contains(renderedData.get(category))) {
                        // Rebuilding the colour from its red, green and blue drops alpha:
                        // Color(10,20,30,100) and Color(10,20,30) give the same key.
                        Integer key = new Color(
                                scatterData.color().getRed(),
                                scatterData.color().getGreen(),
                                scatterData.color().getBlue()).getRGB();

                        if (toolTipsByColor.containsKey(key)) {
                            // Keep only the entries shared by all data drawn in this colour
                            Map<String, String> toolTips = toolTipsByColor
                                    .get(key);
                            for (Map.Entry<String, String> entry : renderedData
                                    .entrySet()) {
                                // Only mismatching values are removed; keys that appear only in
                                // later items are never added. The first item's map is stored as
                                // it is and narrowed in place. For example, {x=1, y=2} followed by
                                // {x=1, y=3, z=4} leaves {x=1}.
                                if (toolTips.containsKey(entry.getKey())
                                        && !toolTips.get(entry.getKey())
                                                .equals(entry.getValue())) {
                                    toolTips.remove(entry.getKey());
                                }
                            }
                        } else {
                            toolTipsByColor.put(key, renderedData);
                        }
                    }
                }
            }
        }

    }

    /**
     * Same merge as the filtered overload, but takes every rendered item with nonzero size.
     */
    public void addData(ScatterGraphView<T> scatterGraphView) {

        ScatterGraphDataSource<T> data = scatterGraphView.getDataSource();
        DataAreaRenderer renderer = ScatterGraphActions.getTooltips(
                scatterGraphView, data);

        if (renderer != null) {
            for (ScatterData scatterData : ScatterGraphDataMapDefault.iterable(data.value().get())) {

                Map<String, String> renderedData = null;
                if (renderer.shouldRender(scatterData)) {
                    renderedData = renderer.getRenderedData(scatterData);
                }
                if (renderedData != null && scatterData.size() > 0) {
                    Integer key = new Color(
                            scatterData.color().getRed(),
                            scatterData.color().getGreen(),
                            scatterData.color().getBlue()).getRGB();

                    if (toolTipsByColor.containsKey(key)) {
                        // Keep only the entries shared by all data drawn in this colour
                        Map<String, String> toolTips = toolTipsByColor
                                .get(key);
                        for (Map.Entry<String, String> entry : renderedData
                                .entrySet()) {
                            if (toolTips.containsKey(entry.getKey())
                                    && !toolTips.get(entry.getKey())
                                            .equals(entry.getValue())) {
                                toolTips.remove(entry.getKey());
                            }
                        }
                    } else {
                        toolTipsByColor.put(key, renderedData);
                    }
                }
            }
        }
    }

    @Override
    public void paintIcon(Component c, Graphics graphics, int x, int y) {
        int entriesMax = 0;
        int stringWidth = 0;
        for (Map<String, String> toolTips : toolTipsByColor.values()) {
            entriesMax = Math.max(entriesMax, toolTips.size());
            for (Map.Entry<String, String> entry : toolTips.entrySet()) {
                String toolTipString = entry.getKey() + " : " + entry.getValue();
                stringWidth = Math.max(stringWidth, graphics.getFontMetrics().stringWidth(toolTipString));
            }
        }
        int stringHeight = graphics.getFontMetrics().getHeight();
        int size = stringHeight;
        int space = 5;
        // Block width is swatch, gap 3, widest text and spacing 5. With width 400, font height 15
        // and widest text 100, this gives 400/123 = 3 columns of 133 pixels.
        int numBlocks = settings.width().get() / (size + 3 + stringWidth + space);
        // When one block is wider than the graph, or the width is 0, the count is raised to 1 so
        // that the divisions below never divide by zero.
        if (numBlocks < 1) {
            numBlocks = 1;
        }
        int blockWidth = settings.width().get() / numBlocks;
        // Rounds the row count up: with 7 colours in 3 columns, 7/3 = 2 and 2*3 < 7, so there are
        // 3 rows.
        int minBlocks = toolTipsByColor.size() / numBlocks;
        if (minBlocks * numBlocks < toolTipsByColor.size()) {
            minBlocks += 1;
        }
        // Every row is as tall as the colour with the most entries; with 4 entries that is
        // 3*(4*15+5) = 195.
        int currentLineHeight = minBlocks * (entriesMax * stringHeight + space);

        graphics.setColor(settings.background().get());
        graphics.fillRect(x, y, getIconWidth(), currentLineHeight);

        int xPos = x;
        int yPos = y;

        for (Map.Entry<Integer, Map<String, String>> entry : toolTipsByColor
                .entrySet()) {
            graphics.setColor(new Color(entry.getKey()));
            graphics.fillRect(xPos, yPos, size, size);
            graphics.setColor(Color.black);
            graphics.drawRect(xPos, yPos, size, size);
            int yIndex = 0;
            for (Map.Entry<String, String> toolTips : entry.getValue()
                    .entrySet()) {
                // The baseline sits one line height below the top for the first entry, so text
                // starts level with the swatch.
                graphics.drawString(toolTips.getKey() + " : " + toolTips.getValue(), xPos + size + 3, yPos + (yIndex + 1) * (stringHeight));
                yIndex++;
            }

            xPos += blockWidth;
            // Wraps when the next block would pass the right edge. With blockWidth 133 and width
            // 400, the offset 266 still fits the third block (266+133=399), but 399 wraps.
            if (xPos + blockWidth - x > settings.width().get()) {
                yPos += entriesMax * stringHeight + space;
                xPos = x;
            }
        }
    }

    @Override
    public int getIconWidth() {
        // The legend always spans the full graph width, however few colours it holds.
        return settings.width().get();
    }

    @Override
    public int getIconHeight() {

        int entriesMax = 0;
        int stringWidth = 0;
        for (Map<String, String> toolTips : toolTipsByColor.values()) {
            entriesMax = Math.max(entriesMax, toolTips.size());
            for (Map.Entry<String, String> entry : toolTips.entrySet()) {
                String toolTipString = entry.getKey() + " : " + entry.getValue();
                stringWidth = Math.max(stringWidth, g.getFontMetrics().stringWidth(toolTipString));
            }
        }
        int stringHeight = g.getFontMetrics().getHeight();
        int size = stringHeight;
        int space = 5;

        int numBlocks = settings.width().get() / (size + 3 + stringWidth + space);
        if (numBlocks < 1) {
            numBlocks = 1;
        }
        int blockWidth = settings.width().get() / numBlocks;
        int minBlocks = toolTipsByColor.size() / numBlocks;
        if (minBlocks * numBlocks < toolTipsByColor.size()) {
            minBlocks += 1;
        }
        int currentLineHeight = minBlocks * (entriesMax * stringHeight + space);

        return currentLineHeight;
    }
}
