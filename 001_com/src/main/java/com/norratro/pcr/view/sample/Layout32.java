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
import java.util.Iterator;
import java.util.Set;

import org.tornetro.view.table.impl.InsertionOrderIterableSet;

/**
 * An 8 by 4 grid of 32 wells numbered row by row: well = row * 8 + col.
 */
public class Layout32 implements Layout {
	
	static final Font normalFont = new Font("mono", Font.PLAIN, 11);
	/**
	 * The drag font is bold and 1.2 times the normal size, 13.2 points.
	 */
	static final Font dragFont = normalFont.deriveFont(Font.BOLD).deriveFont(1.2f * normalFont.getSize());

	private static final int COLS = 8;
	private static final int ROWS = 4;

	private static final int MOUNTSIZE = 16;
	private static final int LEFT_TEXT_SPACE = 10;
	private static final int TOP_TEXT_SPACE = 10;

	static final Insets insets = new Insets(MOUNTSIZE, MOUNTSIZE, 14, 20);

	@Override
	public Dimension preferredSize(int mag, int width, int height) {
		// The extra 1 pixel leaves room for the right and bottom outline strokes.
		int x = insets.left + insets.right + (COLS * width(mag, width, 0)) + 1;
		int y = insets.top + insets.bottom + (ROWS * height(mag, height, 0)) + 1;
		return new Dimension(x, y);
	}

	@Override
	public int width(int mag, int width, int well) {
		// Cells are square, 48 pixels times `width`; `mag` and `well` are ignored.
		return 48 * width;
	}

	@Override
	public int height(int mag, int height, int well) {
		return width(mag, height, well);
	}

	@Override
	public int what(Point point, int mag, int width, int height) {
		int x = point.x - insets.left;
		int y = point.y - insets.top;
		// Integer division truncates toward zero, so points up to one cell left of or above the
		// grid still map to column or row 0.
		int col = x / this.width(mag, width, 0);
		int row = y / this.height(mag, height, 0);
		// Points to the right of or below the grid return -1.
		if (col < COLS && col >= 0 && row < ROWS && row >= 0) {
			return (row * COLS) + col;
		}
		return -1;
	}

	@Override
	public Area surroundings(int well, int mag, int width, int height) {
		int row = well / COLS;
		int col = well % COLS;
		int w = this.width(mag, width, well);
		int h = this.height(mag, height, well);
		GeneralPath rect = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 4);
		rect.moveTo(insets.left + (col * w), insets.top + (row * h));
		rect.lineTo(insets.left + ((col+1) * w), insets.top + (row * h));
		rect.lineTo(insets.left + ((col+1) * w), insets.top + ((row+1) * h));
		rect.lineTo(insets.left + (col * w), insets.top + ((row+1) * h));
		return new Area(rect);
	}

	@Override
	public Point where(int well, int mag, int width, int height) {
		int row = well / COLS;
		int col = well % COLS;
		int w = this.width(mag, width, well);
		int h = this.height(mag, height, well);
		return new Point(insets.left + (col * w), insets.top + (row * h));
	}

	@Override
	public void background(Graphics2D g, int mag, int width, int height) {
		g.setColor(Color.white);
		Rectangle bounds = new Rectangle(this.preferredSize(mag, width, height));
		Path2D shape = new Path2D.Double();
		shape.moveTo(0., 0.);
		// White outline inset by 8 pixels on the right and bottom, with 5-pixel chamfers on those
		// two corners.
		shape.lineTo(bounds.getMaxX() - 5 - 8, 0.);
		shape.lineTo(bounds.getMaxX() - 8, 5);
		shape.lineTo(bounds.getMaxX() - 8, bounds.getMaxY() - 8 - 5);
		shape.lineTo(bounds.getMaxX() - 8 - 5, bounds.getMaxY() - 8);
		shape.lineTo(0., bounds.getMaxY() - 8);
		shape.closePath();
		g.fill(shape);
		g.setColor(Color.black);
		g.draw(shape);

		// Column labels are 1-based and centred over each column at y = 14.
		for (int c = 0; c < COLS; c++) {
			String lab = Integer.toString(c+1);
			g.drawString(lab,
					this.where(c, mag, width, height).x + (this.width(mag, width, c) / 2) - (g.getFontMetrics().stringWidth(lab) / 2),
					14);
		}
		for (int r = 0; r < ROWS; r++) {
			// Row labels are letters from a zero-based index, drawn at x = 5.
			g.drawString(LetterCoordinates.letterIndexZeroBase(r),
					LEFT_TEXT_SPACE / 2,
					this.where(r * COLS, mag, width, height).y + (this.height(mag, width, r * COLS) / 2) + (g.getFontMetrics().getHeight() / 2));
		}
	}

	@Override
	public void fill(Set<Integer> set, int init, int finish, int mod) {
		int guide = -1;
		// Peeks at the first two wells inserted since `init` to see if the previous drag ran down
		// a column.
		if (set instanceof InsertionOrderIterableSet<?>) {
			//FIXME this may be a bit of a kludge to rely on knowledge of how the Pattern works, but fortunately it won't really go wrong if the Pattern
			//behaviour is different. The only issue would be if the wells being added were the same before and after the dragging where not a raft
			Iterator<Integer> it = ((InsertionOrderIterableSet<Integer>) set).iterator(init);
			if (it!= null) {
				//Get first two in the list which should be the initial selection (as if gesturing from the first one)
				if (it.hasNext()) {
					guide = it.next(); //first element
				}
				if (it.hasNext()) {
					guide = it.next(); //second element
				}
			}
		}
		// The selection is rebuilt as the rectangle from `init` to `finish`; the set's insertion
		// order records the fill direction.
		set.clear();
		int r0 = init / COLS;
		int c0 = init % COLS;
		int r1 = finish / COLS;
		int c1 = finish % COLS;
		// When the start and end are equal the step is -1, but the span is then 1, so only one
		// well is added.
		int rmod = r1 > r0 ? +1 : -1;
		int cmod = c1 > c0 ? +1 : -1;
		int rh = Math.abs(r0 - r1) + 1;
		int cw = Math.abs(c0 - c1) + 1;

		// If the second well was directly below or above `init`, wells are added column by column
		// to keep that direction; otherwise they are added row by row.
		if (guide >= 0 && guide != init && guide == (r0 + 1*rmod)*COLS + (c0 + 0*cmod)) {
			//We were already selecting along a column, so retain that priority for consistency
			for (int c = 0; c < cw; c++) {
				for (int r = 0; r < rh; r++) {
					set.add((r0 + r*rmod)*COLS + (c0 + c*cmod));
				}
			}	
		} else {
			//We were selecting along a row or a single well, or we dropped direction, so retain that priority
			for (int r = 0; r < rh; r++) {
				for (int c = 0; c < cw; c++) {
					set.add((r0 + r*rmod)*COLS + (c0 + c*cmod));
				}
			}
		}
	}

	@Override
	public Position position(int well, int mag) {
		int col = well % COLS;
		int row = well / COLS;
		String label = LetterCoordinates.letterIndexZeroBase(row) + Integer.toString(col + 1);
		// With 16 wells per group, wells 0 to 15 are in group 0 and 16 to 31 in group 1.
		return new PositionDefault(well, label, well / MOUNTSIZE);
	}

	@Override
	public Set<Integer> makeSelectionSet() {
		return new InsertionOrderIterableSet<Integer>();
	}

	@Override
	public boolean isConstantSizeLayout() {
		return true;
	}

	@Override
	public int rowCount(int magIndex) { return ROWS; }

	@Override
	public int columnCount(int magIndex) { return COLS; }

	@Override
	public WellHierarchy getWellHierarchy(int magIndex) { return new WellHierarchyDefault(MOUNTSIZE); }

}
