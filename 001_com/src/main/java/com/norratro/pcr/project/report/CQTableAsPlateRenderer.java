/*
 * Draws a table of per-well results as a plate diagram on the current page of a Pages export, with
 * a legend table below it. paintTableAsPlate walks the table rows and places each row's Position
 * with the Layout. Each shown well is split into one wedge per repeated column group; a wedge is
 * filled with its group's colour and sized by its Cq value, or drawn as a black outline when
 * negative or without colour. One legend row is collected per colour column plus one for
 * negatives, using icons from makeLegendIcon, and the legend is painted as a JTable in a sub-page.
 * Each translation applied to pages.peek() is paired with an opposite one, so the caller's origin
 * ends where it started.
 */
package com.norratro.pcr.project.report;

import com.norratro.pattern.Layout;
import com.norratro.pattern.Position;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.io.tables.Pages;
import org.tornetro.io.tables.TableExportHintsDefault;
import org.tornetro.io.tables.TableExportSaverPDF;
import org.tornetro.properties.Prop;
import org.tornetro.view.table.impl.ColoredBackgroundCellRenderer;

public class CQTableAsPlateRenderer extends BeanDefault implements TableAsPlateRenderer {

	/**
	 * Column indexes into the rendered table: wellNameColumn holds a Position per row, colorColumn
	 * and booleanColumn are the first group's colour and value columns, and repeatIndex is the
	 * column stride between groups.
	 */
	private final Prop<Integer> wellNameColumn;
	private final Prop<Integer> colorColumn;
	private final Prop<Integer> booleanColumn;
	private final Prop<Integer> repeatIndex;
	/**
	 * When true, the smallest Cq gets the largest wedge; it starts true and the constructor takes
	 * no argument for it.
	 */
	private final Prop<Boolean> invert;
	
	@Using({"wellNameColumn", "colorColumn", "booleanColumn", "repeatIndex"})
	public CQTableAsPlateRenderer(Integer wellNameColumn, Integer colorColumn, Integer booleanColumn, Integer repeatIndex) {
		this.wellNameColumn = create("wellNameColumn", wellNameColumn);
		this.colorColumn = create("colorColumn", colorColumn);
		this.booleanColumn = create("booleanColumn", booleanColumn);
		this.repeatIndex = create("repeatIndex", repeatIndex);
		this.invert = create("invert", true);
	}

	/**
	 * Returns the cell value itself if it is a Color; otherwise asks the cell's renderer for the
	 * colour, but only if that renderer is a ColoredBackgroundCellRenderer. Any other case gives
	 * null, which the callers draw as a black outline like a negative well.
	 */
	private static Color getColor(JTable table, int row, int column) {
		Color col = null;
		Object cellObject = table.getValueAt(row, column);
		if (cellObject instanceof Color) {
			col = (Color)cellObject;
		} else {
			TableCellRenderer tcr = table.getCellRenderer(row, column);
			if (tcr instanceof ColoredBackgroundCellRenderer) {
				col = ((ColoredBackgroundCellRenderer)tcr).getColor(cellObject);
			}
		}
		return col;
	}
	
	/**
	 * Marks the middle of an arc with a small circle on the arc's edge. The y term is subtracted
	 * because Java2D angles run counter-clockwise while screen y grows downwards.
	 */
	private static void drawCircleOnArc(Graphics2D g, Arc2D.Double arc) {
		double angle = arc.getAngleStart() + arc.getAngleExtent()/2;
		double r = arc.getHeight() / 2;
		double circleCenterX = arc.getCenterX() + r * Math.cos(Math.toRadians(angle));
		double circleCenterY = arc.getCenterY() - r * Math.sin(Math.toRadians(angle));
		// For example, an arc 40 high spanning 120 degrees gives r = 20, the span capped to 60
		// degrees (about 1.047 radians), and a dot about 20 * 1.047 / 3 ≈ 7 across.
		double circleDia = r * Math.toRadians(Math.min(arc.getAngleExtent(), 60)) / 3;
		g.draw( new Ellipse2D.Double(circleCenterX - circleDia/2, circleCenterY - circleDia/2, circleDia, circleDia) );
	}
	
	/**
	 * Builds a legend icon whose size is given by width and height, drawn in the same style as a
	 * wedge on the plate.
	 */
	private static Icon makeLegendIcon(final Color color, final boolean irrelevantWell, final boolean negativeWell, final Arc2D.Double arc,
			final Arc2D.Double baseArc, final Arc2D.Double ring, final Arc2D.Double outside, final int width, final int height) {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Graphics2D g2 = (Graphics2D) g;
				AffineTransform at = g2.getTransform();
				
				// Shifts the drawing so that the centre of the outside arc lands at the icon's
				// centre, offset by the paint position (x, y).
				g2.translate(-outside.getCenterX() + width/2.0 + x, -outside.getCenterY() + height/2.0 + y);
				
				if ((color == null) || negativeWell || irrelevantWell) {
					g2.setColor(Color.black);
					g2.draw(baseArc);
					drawCircleOnArc(g2, baseArc);
					g2.draw(arc);
					g2.draw(ring);
				} else {
					g2.setColor(color);
					g2.fill(outside);
					g2.setColor(Color.black);
					g2.draw(outside);
					g2.draw(arc);
					g2.draw(ring);
				}
				
				// Restores the caller's transform so the translation does not leak into later
				// painting.
				g2.setTransform(at);
			}
			
			@Override
			public int getIconWidth() {
				return width;
			}
			
			@Override
			public int getIconHeight() {
				return height;
			}				
		};
	}
	
	@Override
	public void paintTableAsPlate(JTable table, Pages pages, Layout layout) {
		// Same as the full overload with no header and no well filter, so every well is drawn as
		// relevant.
		paintTableAsPlate(table, pages, layout, null, null);
	}

	@Override
	public void paintTableAsPlate(JTable table, Pages pages, Layout layout, String header, Set<String> wellNames) {
		int startThickness = 2;
		
		int thickness = startThickness;
		Dimension preferredSize = layout.preferredSize(table.getRowCount(), thickness, thickness);
		// This is a single check, not a loop, so the thickness drops at most once, from 2 to 1,
		// when the plate is wider than the page.
		if ((preferredSize.width > pages.currentPage().getWidth()) && (thickness > 1)) {
			thickness--;
			preferredSize = layout.preferredSize(table.getRowCount(), thickness, thickness);
		}

		//Center the plate horizontally on the page
		pages.peek().translate( pages.currentPage().getXCenter() - preferredSize.getWidth()/2, 0);		
		
		// Fraction of each well's cell width and height that the wedges fill, leaving a margin
		// around each well.
		double maxOpacity = 0.9;
		
		// Legend keys already added: the colour column index, or -1 for the one shared negative
		// row.
		Set<Integer> done = new TreeSet<Integer>();
		List<List<Object>> progressDots = new LinkedList<List<Object>>(); 

		// Cq range across all groups and rows. It is computed only once, on the first Double value
		// met, and is then reused for every later well.
		Double min = null;
		Double max = null;
		
		for (int row = 0; row < table.getRowCount(); row++) {
			//Get well index
			Position wellPosition = (Position) table.getValueAt(row, wellNameColumn.get());
			int wellIndex = wellPosition.index();
			//Work out whether the well is among those to be shown
			boolean irrelevantWell = false;
			// A null wellNames means no filter, so every well is relevant.
			if ((wellNames != null) && (!wellNames.contains(wellPosition.name()))) {
				irrelevantWell = true;
			}
			//Work out geometry
			Point position = layout.where(wellIndex, table.getRowCount(), thickness, thickness);
			int w = layout.width(table.getRowCount(), thickness, wellIndex);
			int h = layout.height(table.getRowCount(), thickness, wellIndex);
			if (irrelevantWell) {
				//If irrelevant, just draw a grey dot
				double diameter = maxOpacity;
				// An inset of w * (1 - 0.9) / 2 on each side centres a circle 0.9 of the cell size
				// inside the cell.
				Ellipse2D.Double circle = new Ellipse2D.Double(
					position.x + w*(1-diameter)/2,
					position.y + h*(1-diameter)/2,
					w * diameter,
					h * diameter);
				pages.peek().setColor(Color.GRAY);
				pages.peek().draw(circle);
			} else {
				// The group count uses integer division. For example, 7 columns with colorColumn 1
				// and repeatIndex 2 give (7 - 1) / 2 = 3 groups, and group 1 reads colour column 3
				// and value column booleanColumn + 2.
				for (int repeat = 0; repeat < (table.getColumnCount() - colorColumn.get()) / repeatIndex.get(); repeat++) {
					int colorColumnShift = colorColumn.get() + repeat * repeatIndex.get();
					int booleanColumnShift = booleanColumn.get() + repeat * repeatIndex.get();
					// The color is looked up by row, as are the values below.
					Color color = getColor(table, row, colorColumnShift);
					boolean negativeWell = false;
					double diameter = 1;
					// A null value marks the well negative. A Boolean false also marks it
					// negative, while a Double is treated as a Cq value.
					if (table.getValueAt(row, booleanColumnShift) == null) {
						negativeWell = true;
					} else {
						Object o = table.getValueAt(row, booleanColumnShift);
						if (o instanceof Boolean) {
							boolean b = (Boolean) o;
							negativeWell = !b;
						} else if (o instanceof Double) {
							Double cq = (Double) o;
							if ((min == null) && (max == null)) {
								for (int repeatColumn = 0; repeatColumn < (table.getColumnCount() - colorColumn.get()) / repeatIndex.get(); repeatColumn++) {
									booleanColumnShift = booleanColumn.get() + repeatColumn * repeatIndex.get();
									for (int r = 0; r < table.getRowCount(); r++) {
										Double col = (Double) table.getValueAt(r, booleanColumnShift);
										if (col != null) {
											if (min == null)
												min = col;
											if (max == null)
												max = col;
											min = Math.min(min, col);
											max = Math.max(max, col);
										}
									}
								}
							}
							if ((min != null) && (max != null)) {
								// With invert on, Cq = min gives (1 + 0.1) / 1.1 = 1 and Cq = max
								// gives 0.1 / 1.1 = 1/11, so a wedge never shrinks to nothing.
								if (invert.get())
									diameter = (1 - (cq - min)/(max - min) + .1) / 1.1;
								else 
									diameter = ((cq - min)/(max - min) + .1) / 1.1;
							}
						}
					}
					// With n groups, wedge k starts at k*360/n degrees in integer arithmetic and
					// spans 360/n degrees, so n = 3 gives wedges at 0, 120 and 240. A single group
					// uses CHORD to draw a full circle instead of a pie slice.
					Arc2D.Double arc = new Arc2D.Double(
							new Rectangle2D.Double(position.x + w*(1-maxOpacity)/2,
							position.y + h*(1-maxOpacity)/2,
							w * maxOpacity,
							h * maxOpacity), 			
						repeat * 360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
						360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
					((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()) == 1 ? Arc2D.CHORD : Arc2D.PIE);
					// Covers the rest of the circle: the negative extent runs clockwise from the
					// wedge start through the other wedges. It is only used in the legend icons.
					Arc2D.Double ring = new Arc2D.Double(
							new Rectangle2D.Double(position.x + w*(1-maxOpacity)/2,
							position.y + h*(1-maxOpacity)/2,
							w * maxOpacity,
							h * maxOpacity), 			
						repeat * 360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
						- 360 + 360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
					((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()) == 1 ? Arc2D.CHORD : Arc2D.PIE);
					// The radius is scaled by the square root of diameter, so the filled area, not
					// the radius, is in proportion to the scaled Cq.
					Arc2D.Double outside = new Arc2D.Double(
							new Rectangle2D.Double(position.x + w*(1-Math.sqrt(diameter)*maxOpacity)/2,
							position.y + h*(1-Math.sqrt(diameter)*maxOpacity)/2,
							w * Math.sqrt(diameter)*maxOpacity,
							h * Math.sqrt(diameter)*maxOpacity), 			
						repeat * 360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
						360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
					((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()) == 1 ? Arc2D.CHORD : Arc2D.PIE);
					Arc2D.Double outsideFull = new Arc2D.Double(
							new Rectangle2D.Double(position.x + w*(1-Math.sqrt(1)*maxOpacity)/2,
							position.y + h*(1-Math.sqrt(1)*maxOpacity)/2,
							w * Math.sqrt(1)*maxOpacity,
							h * Math.sqrt(1)*maxOpacity), 			
						repeat * 360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
						360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
					((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()) == 1 ? Arc2D.CHORD : Arc2D.PIE);
					// Full and minimal outside arcs use the two ends of the diameter range, 1 and
					// 1/11, so the legend icons show the largest and smallest possible wedges.
					Arc2D.Double outsideMinimal = new Arc2D.Double(
							new Rectangle2D.Double(position.x + w*(1-Math.sqrt(1.0/11.0)*maxOpacity)/2,
							position.y + h*(1-Math.sqrt(1.0/11.0)*maxOpacity)/2,
							w * Math.sqrt(1.0/11.0)*maxOpacity,
							h * Math.sqrt(1.0/11.0)*maxOpacity), 			
						repeat * 360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
						360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
					((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()) == 1 ? Arc2D.CHORD : Arc2D.PIE);
					Arc2D.Double inside = new Arc2D.Double(
							new Rectangle2D.Double(position.x + w*(1-0.5*maxOpacity)/2,
							position.y + h*(1-0.5*maxOpacity)/2,
							w * 0.5*maxOpacity,
							h * 0.5*maxOpacity), 			
						repeat * 360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
						360 / ((table.getColumnCount() - colorColumn.get()) / repeatIndex.get()),
					Arc2D.OPEN);
					// Uncoloured or negative wedges show only black outlines: the inner half-size
					// arc with its middle dot and the wedge border.
					if ((color == null) || negativeWell || irrelevantWell) {
						pages.peek().setColor(Color.black);
						pages.peek().draw(inside);
						drawCircleOnArc(pages.peek(), inside);
						pages.peek().draw(arc);
					} else {
						pages.peek().setColor(color);
						pages.peek().fill(outside);
						pages.peek().setColor(Color.black);
						pages.peek().draw(outside);
						pages.peek().draw(arc);
					}
					// Negative wells all share key -1, so they add a single "Negative" legend row
					// no matter which column they came from.
					int dot = colorColumnShift;
					if (negativeWell) {
						dot = -1;
					}
					if (!done.contains(dot)) {
						List<Object> temp = new LinkedList<Object>();
						temp.add(makeLegendIcon(color, irrelevantWell, negativeWell, arc, inside, ring, outsideMinimal, w, h));
						temp.add(makeLegendIcon(color, irrelevantWell, negativeWell, arc, inside, ring, outsideFull, w, h));
						temp.add(negativeWell ? "Negative" : table.getColumnName(colorColumnShift));
						progressDots.add(temp);
						done.add(dot);
					}
				}
			}
		}
		
		// Row 0 holds the Cq range labels, and each later row holds the two icons and the target
		// name.
		Object[][] legendInfo = new Object[progressDots.size() + 1][];
		DecimalFormat df = new DecimalFormat("#.#");
		// If no Cq values are numbers, min and max stay null and the labels are left empty.
		legendInfo[0] = new String[] { max == null ? "" : "Cq=" + df.format(max), min == null ? "" : "Cq=" + df.format(min), "" };
		int i = 1;
		for (List<Object> temp: progressDots) {
			legendInfo[i] = temp.toArray();
			i++;
		}
		// With invert on, the largest Cq gives the smallest wedge, which is why max is labelled
		// under "Low concentration".
		String[] columnNames = new String[] { "Low concentration", "High concentration", "Target" };
		JTable legendTable = new JTable(legendInfo, columnNames);
		
		//print legend table below the plate
		//return to the plate origin
		pages.peek().translate( -(pages.currentPage().getXCenter() - preferredSize.getWidth()/2), 0);		
		//Move plate origin to the position for  palette
		pages.peek().translate( pages.currentPage().getXCenter() - preferredSize.width/2, preferredSize.height);
		//create sub-page for palette and print it
		pages.newSubPage(new Rectangle(0, preferredSize.height, preferredSize.width, pages.currentPage().getYMax() - preferredSize.height));
		// The legend is painted into a sub-page that starts just below the plate, with the plate's
		// width and the remaining page height.
		TableExportSaverPDF.paintTable(pages, legendTable, false, null, null, new TableExportHintsDefault(false));
		//close palette page
		pages.discardCurrentPage();
		//return to the plate origin
		pages.peek().translate( -(pages.currentPage().getXCenter() - preferredSize.width/2), -preferredSize.height);
	}
}
