package com.norratro.pattern;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Area;
import java.util.Set;

import org.tornetro.properties.change.Immutable;

/**
 * A pattern layout determines how wells are arranged on a plate or grid.
 * 
 * 
 */
public interface Layout extends Immutable
{
    /**
     * Get the number of rows for the layout
     * 
     * @param wellSize Size of the wells
     */
    int rowCount(int wellSize);

    /**
     * Get the number of columns for the layout
     * 
     * @param wellSize Size of the wells
     */
    int columnCount(int wellSize);

    /**
     * Gives the well hierarchy for this layout at the given well size.
     */
    public WellHierarchy getWellHierarchy(int wellSize);

    /**
     * Indicate whether the layout is of a constant size, regardless of the size
     * of the wells
     * 
     * @return true if the layout size does not depend on the well size
     */
    boolean isConstantSizeLayout();

    /**
     * Create a set suitable for making selections within this pattern. This may
     * use more or less space than necessary, but makes sure that enough space
     * is reserved for iteration through the appropriate selection range
     * 
     * @return The set
     */
    Set<Integer> makeSelectionSet();

    /**
     * Get the preferred size for the pattern
     * 
     * @param wellSize Size of the wells
     * @return The dimension
     */
    Dimension preferredSize(int rows, int columns, int wellSize);

    /**
     * Paint various static items in the background
     * 
     * @param g2 The graphics
     * @param wellSize Size of the wells
     */
    void background(Graphics2D g2, int rows, int columns, int wellSize);

    /**
     * Get the width of the pattern in pixels (based on the rows, columns and
     * the wellSize)
     * 
     * @param wellSize Size of the wells
     */
    int width(int rows, int columns, int wellSize);

    /**
     * Get the height of the pattern in pixels (based on the rows, columns and
     * the wellSize)
     * 
     * @param wellSize Size of the wells
     */
    int height(int rows, int columns, int wellSize);

    /**
     * Find the area surrounding a well
     * 
     * @param well Index of the well
     * @param wellSize Size of the wells
     * @return Area of the cell centred on the well
     */
    Area surroundings(int well, int rows, int columns, int wellSize);

    /**
     * Get where the centre of a well should be
     * 
     * @param well Index of the well
     * @param wellSize Size of the wells
     * @return Point of the centre of the well
     */
    Point where(int well, int rows, int columns, int wellSize);

    /**
     * Find what well would be found at a set of co-ordinates
     * 
     * @param inPoint The point to find the well from
     * @param wellSize Size of the wells
     * @return The well candidate
     */
    int what(Point inPoint, int rows, int columns, int wellSize);

    /**
     * Fill a set with objects for each well which is here
     * 
     * @param out The set to fill
     * @param wellSize Size of the wells
     */
    void fill(Set<Integer> out, int rows, int columns, int wellSize);

    /**
     * Get the position of the cell at a row and column
     */
    Position position(int row, int column);
}
