/*
 * Lays out wells as a grid of equal square cells and converts between well indices, pixel
 * positions, grid labels and rectangular selections. integerSize fixes the column and row counts
 * for a well count, and width gives the cell side. Every pixel method adds the insets to column or
 * row times that side, so where, surroundings and what agree. Indices run row-major from 0.
 */
package com.norratro.pcr.view.sample;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Position;
import com.norratro.pattern.WellHierarchy;
import com.norratro.pattern.WellHierarchyDefault;
import com.norratro.pattern.impl.PositionDefault;
import com.norratro.pcr.view.LetterCoordinates;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.Set;
import java.util.TreeSet;

public class SBSLayout implements Layout {
    
    static final Font normalFont =
        new Font("mono", Font.PLAIN, 11);
    
    static final Font dragFont =
        normalFont.deriveFont(Font.BOLD).deriveFont(normalFont.getSize() * 1.2f);
    
    static final Font smallNormalFont =
        new Font("mono", Font.PLAIN, 8);
    
    static final Font smallDragFont =
        smallNormalFont.deriveFont(Font.BOLD).deriveFont(smallNormalFont.getSize() * 1.2f);

    static final Insets insets = new Insets(6, 6, 14, 20);

    /**
     * Columns and rows times the cell side, plus the insets and one pixel. Example: 96 wells, one
     * target each way, gives 6+20+12*32+1 = 411 by 6+14+8*32+1 = 277.
     */
    public Dimension preferredSize(int count, int targetsX, int targetsY) {
        Dimension i = integerSize(count);
        int x = i.width;
        int y = i.height;
        return new Dimension(insets.left + insets.right + x * width(count, targetsX,0) + 1,
                insets.top + insets.bottom + y * height(count, targetsY,0) + 1);
    }

    /**
     * The cell side is 320 * targetsX / sqrt(count), clamped to 12..32, and index is ignored.
     * Example: 96 wells give 32.6, cut to 32; 384 give 16; 1536 give 8, raised to 12.
     */
    public int width(int count,int targetsX, int index) {
        int w = (int) (2 * targetsX * (160.0 / Math.sqrt(count)));
        if (w > 32) {
            w = 32;
        }
        if (w < 12) {
            w = 12;
        }
        return w;
    }


    /**
     * Removes the insets and divides by the cell side. Gives -1 when the column falls outside the
     * grid or the row is negative; other rows are capped at count-1, so a click below the last
     * well selects it.
     */
    public int what(Point point, int count, int targetsX, int targetsY) {
        int width = integerSize(count).width;
        int x = point.x - insets.left;
        int y = point.y - insets.top;
        int col = x / width(count,targetsX ,0);
        int row = y / height(count,targetsY ,0);
        if (col < width && col >= 0 && row >= 0) {
            int index = row * width + col;
            return Math.min(count-1, index);
        } else {
            return -1;
        }
    }
    
    /**
     * Example: 96 wells with 32 px cells put well 13 at row 1, column 1, which is (38, 38).
     */
    public Point where(int well, int count, int targetsX, int targetsY) {
        int width = integerSize(count).width;
        int row = well / width;
        int col = well % width; 
        return new Point(insets.left + col * width(count,targetsX,well), insets.top + row * height(count,targetsY,well));
    }
    
    public Area surroundings(int well, int count, int targetsX, int targetsY) {
        int width = integerSize(count).width;
        int row = well / width;
        int col = well % width; 
        final int x=width(count,targetsX,well);
        final int y=height(count,targetsY,well);
        GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
        p.moveTo(insets.left + col * x, insets.top + row * y);
        p.lineTo(insets.left + (col+1) * x, insets.top + row * y);
        p.lineTo(insets.left + (col+1) * x, insets.top + (row+1) * y);
        p.lineTo(insets.left + col * x, insets.top + (row+1) * y);
        return new Area(p);
    }
    
    /**
     * Fills in white and outlines in black a card that stops 8 px short of preferredSize on the
     * right and bottom. Its two right corners are cut by 5 px diagonals.
     */
    public void background(Graphics2D g, int count, int targetsX, int targetsY) {
        
        g.setColor(Color.white);

        Rectangle r = new Rectangle(preferredSize(count, targetsX, targetsY));

        Path2D.Double path =
            new Path2D.Double();

        path.moveTo(0d, 0d);
        path.lineTo(r.getMaxX() - 5 - 8, 0);
        path.lineTo(r.getMaxX() - 8, 5.0 );
        
        path.lineTo(r.getMaxX() - 8, r.getMaxY() - 8 - 5);
        path.lineTo(r.getMaxX() - 8 - 5, r.getMaxY() - 8);

        path.lineTo(0d, r.getMaxY() - 8);
        
        path.closePath();
      
                
        g.fill(path);

        g.setColor(Color.black);
        
        g.draw(path);
        
    }
    
    /**
     * Rows and columns are sorted separately, so any two opposite corners give the same rectangle.
     * Example: 12 columns, start 27 (row 2, col 3) and end 14 (row 1, col 2) select 14, 15, 26 and
     * 27.
     */
    public void fill(Set<Integer> selection, int start, int end, int count) {

        selection.clear();

        int width = integerSize(count).width;
        int startRow = start / width;
        int startCol = start % width; 
        int endRow = end / width;
        int endCol = end % width; 

        if (endRow < startRow) {
            int tmp = endRow;
            endRow = startRow;
            startRow = tmp;
        }
        if (endCol < startCol) {
            int tmp = endCol;
            endCol = startCol;
            startCol = tmp;
        }

        for (int i = startRow; i <= endRow; i++) {
            for (int j = startCol; j <= endCol; j++) {
                selection.add(i * width + j);
            }
        }

    }

    /**
     * True only above 384 wells, where grids have 48 or more columns.
     */
    private boolean isHighDensity(int count) {
        return integerSize(count).width > 24;
    }
    
    /**
     * Grid columns x rows for a well count: small counts form one row, standard plates use 12x8,
     * 24x16 or 48x32, larger counts a 3:2 grid. Example: 2400 gives sqrt(400)=20, so 60x40.
     * Rounding the side up means the 3:2 grid always holds at least count cells.
     */
    private static Dimension integerSize(int count) {

        if (count <= 10) {
            return new Dimension(count, 1);
        } else if (count <= 96) {
            return new Dimension(12, 8);
        }  else if (count <= 384) {
            return new Dimension(24, 16);
        } else if (count <= 1536) {
            return new Dimension(48, 32);
        } else {
            double s = Math.ceil(Math.sqrt(count / 6.0));
            return new Dimension((int) (s * 3), (int) (s * 2));
        }

    }

    /**
     * Prints the grid size for each count from 0 to 1999.
     */
    public static final void main(String[] args) {
        for (int i=0; i<2000; i++) {
            System.out.println(i + "\t" + integerSize(i));
        }
    }
    
    /**
     * Cells are square: this is width's formula applied to the Y target count.
     */
    @Override
    public int height(int count, int targetsY, int index) {
        return width(count,targetsY,index);
    }

    /**
     * Builds a 1-based column number after a row code, and the row code differs for high-density
     * grids. Example: 96 wells, index 13 is row 1, column 2.
     */
    public Position position(int index, int count) {

        int rowlength = integerSize(count).width;

        // TODO: Zero base columns too?
        int col = (index % rowlength) + 1;
        int row = index / rowlength;

        String snc = Integer.toString(col);
        if (isHighDensity(count)) {
            snc = LetterCoordinates.letterIndexTwoDigitModulo4(row) + snc;
        } else {
            snc = LetterCoordinates.letterIndexZeroBase(row) + snc;
        }

        return new PositionDefault(index, snc);
    }

    /**
     * A TreeSet keeps the selected indices in ascending order.
     */
    @Override
    public Set<Integer> makeSelectionSet() {
        return new TreeSet<Integer>();
    }

    @Override
    public boolean isConstantSizeLayout() {
        return true;
    }

    @Override
    public WellHierarchy getWellHierarchy(int count) {
        return new WellHierarchyDefault(count);
    }

    /**
     * Uses integer division: 96 wells give 8, while 500 wells give 10 though the grid has 32 rows.
     */
    @Override
    public int rowCount(int count) {
        return count /columnCount(count);
    }

    @Override
    public int columnCount(int count) {
        return integerSize(count).width;
    }

}
