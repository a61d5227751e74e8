package com.norratro.pcr.view.wells;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.view.PCRViewUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.tornetro.graph.ListRendererBuilder;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.GeneralUtils;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

/**
 * Renders a circle/ellipse, filled with space that is allocated to various sectors
 * which are defined as an angle within the circle and a colour.
 * 
 * @param <T> type of item being rendered
 */
public class SectorStamp<T> implements PatternRenderer<T> {

	/** Central colour */
	private final Transformer<T, Color> centralColor;
	
	/** Determines whether the central colour is selected */
	private final Transformer<T, Boolean> isSelected;
	
	/** Provides the information about sectors */
	private final Transformer<T, List<Sector>> sectors;
	
	/** Provides a detailed view if okay to convert to one */
	private final Renderer<T> detailed;
	
	/** Forwards changes to the listening patterns */
	final Help<T> changeHelp;
	/** Fraction of the width used for the outer layer around the central circle */
		
	protected final double outerLayerFraction;
	protected final Scale scaleSizes;
	
	private final Stroke thick = new BasicStroke(2f);
	private final Stroke thickDashed = new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] { 4f }, 0f);
    		
	/**
	 * A sector of the circle.
	 */
	public static interface Sector {
	
		/**
		 * @return size of this sector
		 */
		public Double size();
		
		/**
		 * @return colour of this sector
		 */
		public Color color();
		
		/**
		 * @return icon of this sector
		 */
		public Icon icon();
	}
	
	public static enum Scale {
		/** no scaling of sizes */
		NO_SCALING,
		/** scaling between the minimum and maximum sizes of all sectors */
		MIN_AND_MAX,
		/** size multiplies the sector radius */
		MULTIPLY
	}
	
	/**
	 * @param centralColor colour of the central circle
	 * @param isSelected whether the central colour is selected
	 * @param sectors sectors for the rest of circle
	 * @param values to show if zoomed in
	 * @param changeables that will result in a change of display
	 */
	public SectorStamp(
			Transformer<T, Color> centralColor, 
			Transformer<T, Boolean> isSelected, 
			Transformer<T, List<Sector>> sectors, 
			Transformer<T, List<Value>> values,
			List<Changeable> changeables) {
		this (centralColor, isSelected, sectors, values, changeables, 1d / 6d, Scale.NO_SCALING);
	}

	/**
	 * @param centralColor colour of the central circle
	 * @param isSelected whether the central colour is selected
	 * @param sectors sectors for the rest of circle
	 * @param values to show if zoomed in
	 * @param changeables that will result in a change of display
	 */
	public SectorStamp(
			Transformer<T, Color> centralColor, 
			Transformer<T, Boolean> isSelected, 
			Transformer<T, List<Sector>> sectors, 
			Transformer<T, List<Value>> values,
			List<Changeable> changeables, 
			double outerLayerFraction, 
			SectorStamp.Scale scaleSizes) {
		super();
		this.centralColor = centralColor;
		this.isSelected = isSelected;
		this.sectors = sectors;
		this.scaleSizes = scaleSizes;
		this.outerLayerFraction = outerLayerFraction;
		changeHelp = new Help<T>();
		ListRendererBuilder<T> b = new ListRendererBuilder<T>();
		detailed = b.create(values);
		// Each changeable gets changeHelp as a listener, and no code here removes it. A null list
		// means the stamp never hears of display changes from these sources.
		if (changeables != null) {
			for (Changeable c : changeables) {
				c.features().addListener(changeHelp);
			}
		}
	}
	
	@Override
	public Dimension getBounds(Graphics2D g, T item) {
		// Bounds come from the detailed value list, not from the pie size.
		return detailed.getBounds(g, item);
	}

	@Override
	public void paint(Graphics2D g, Dimension dims, T item) {
		stamp(g, false, false, item, dims, StampType.Tooltip);
	}

	@Override
	public boolean shouldRender(T item) {
		return true;
	}
	
	@Override
	public void stamp(Graphics2D g,
			boolean highlighted, boolean dark,
			T item,
			Dimension dims,
			StampType type) {
		
		// This overload takes no location, so the tooltip background and detailed view are painted
		// at the current origin and the pie itself is not drawn.
		if (type.tooltip()) TooltipHelp.paintBackground(g, dims);
		if (type.large()) detailed.paint(g, dims, item);
		
	}

	
	/**
	 * @param x
	 * @return padding for renderer with given width
	 */
	private int calculatePadding(int x) {
		// Padding is a fifth of the width, clamped to 1..4 and then to no more than half the width
		// minus one. For example, width 80 gives 4 and width 6 gives 1. For widths below 4 the
		// last clamp can make it zero or negative.
		int padding = x / 5;
		if (padding > 4) padding = 4;
		if (padding < 1) padding = 1;
		if (padding > (x / 2) - 1) padding = (x / 2) - 1;
		return padding;
	}
	
	@Override
	public void stamp(Graphics2D g, boolean highlighted, boolean dark, T item,
			Dimension dims, StampType type, Shape shape, Point loc) {
		// Tooltip stamps get only a background in place of the pie. The translate pair keeps the
		// caller's origin unchanged for the detailed view and for later drawing.
		if (type.tooltip()) {
			g.translate(loc.x, loc.y);
			TooltipHelp.paintBackground(g, dims);
			g.translate(-loc.x, -loc.y);
		} else {
			paint(g, highlighted, dark, item, 
					loc.x, 
					loc.y, 
					dims.width, 
					dims.height,
					true, shape);
		}
		if (type.large()) {
			g.translate(loc.x, loc.y);
			detailed.paint(g, dims, item);
			g.translate(-loc.x, -loc.y);
		}
	}

	@Override
	public void listen(Pattern<T> pattern) {
		changeHelp.listen(pattern);
	}

	@Override
	public void unlisten(Pattern<T> pattern) {
		changeHelp.unlisten(pattern);
	}
	
	private static void drawIconOnArc(Graphics2D g, Arc2D.Double arc, Icon icon) {
		// Arc angles are in degrees, counter-clockwise from the positive x axis. The y term is
		// subtracted because screen y grows downward.
		double midAngle = arc.getAngleStart() + arc.getAngleExtent()  / 2d;
		// The distance uses the arc height for both axes, so icons sit on the true rim only when
		// the arc is circular.
		double iconRadius = arc.getHeight() / 2d;
		double iconDistance = iconRadius;
		double iconX = arc.getCenterX() + (iconDistance * Math.cos(Math.toRadians(midAngle)));
		double iconY = arc.getCenterY() - (iconDistance * Math.sin(Math.toRadians(midAngle)));
		icon.paintIcon(null, g, ((int) iconX) - icon.getIconWidth() / 2, ((int) iconY) - icon.getIconHeight() / 2);
	}
	
	/**
	 * @param shape on which the paint will be applied
	 * @param color selected colour
	 * @param dark if the dark style is used; otherwise the colour is faded
	 * @param selected whether the item is selected (unused)
	 * @return paint to use
	 */
	private static Paint makePaint(Arc2D.Double shape, Color color, boolean dark, boolean selected) {
		// In the light style, colours are blended 0.6 with light grey to fade them. The shape and
		// selected arguments do not affect the result.
		if (dark) {
			return color;
		} else {
			return GeneralUtils.blendColors(color, Color.LIGHT_GRAY, 0.6);
		}
	}
	
	/**
	 * Paint the stamp 
	 * @param g
	 * @param highlighted
	 * @param dark
	 * @param item
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param color_pie whether to draw the sectors and central circle
	 * @param cshape background shape
	 */
	protected void paint(Graphics2D g,
			boolean highlighted,
			boolean dark,
			T item,
			int x, 
			int y, 
			int width, 
			int height,
			boolean color_pie,
			Shape cshape) {
		
		Stroke oldStroke;
		
		// Base padding is fixed relative to the size, but if we have no room, 
		// simply allocate as little as possible around the edge
		int padding = calculatePadding(width);
		
		// Padding is counted on both sides, so the drawable diameter is the size minus twice the
		// padding. The +1 terms below add one pixel back.
		int actual_padding = 2 * padding;
		
		// Round the size to use for outer layer values in case they aren't integer
		int outer_size = (int)(outerLayerFraction * width);
		
		Color c = PCRViewUtils.blankWellColor();

		if (centralColor != null) {
			try {
				// A failing transformer leaves the blank well colour in place rather than aborting
				// the paint. Only NullPointerException is caught; other exceptions still
				// propagate.
				c = centralColor.transform(item);
			} catch (NullPointerException e) {
				System.out.println("SectorStamp central color NPE:");
				e.printStackTrace();
			}
		}
		
		Color background = Color.WHITE;
		if (highlighted) {
			background = GeneralUtils.blendColors(background, Color.blue, 0.25);
		}
				
		// Background
		g.setColor(background);
		g.fill(cshape);

		// Everything below is drawn relative to this origin, and the same offset is undone at the
		// end of the method. Any early return added in between would leave the Graphics
		// translated.
		g.translate(x - padding + 1, y - padding + 1);

		if (color_pie) {

			Color border;
			
			border = dark ? Color.black : Color.GRAY;
	        
			boolean selected = false;
			// Do selection box
			try {
				if (isSelected != null && isSelected.transform(item)) {
					selected = true;
				}
			} catch (NullPointerException e) {
				System.out.println("SectorStamp sampleSelected NPE:");
				e.printStackTrace();
			}

			// If the transformer throws NullPointerException, the empty list stands, and no
			// sectors or icons are drawn.
			List<Sector> sectors = new  ArrayList<Sector>();
			try {
				sectors = this.sectors.transform(item);
			}  catch (NullPointerException e) {
				System.out.println("SectorStamp sectors NPE:");
				e.printStackTrace();
			}

			int i;
			// The range starts inverted so the first non-null size sets both ends. If every size
			// is null, both stay infinite, but they are then only read for sectors whose size is
			// non-null, so they are never used.
			double fullMin = Double.POSITIVE_INFINITY;
			double fullMax = Double.NEGATIVE_INFINITY;

			//find max and min for a range
			for (Sector sector : sectors) {
				if (sector != null) {
					Double s = sector.size();
					if (s != null) {
						fullMin = Math.min(fullMin, s);
						fullMax = Math.max(fullMax, s);
					}
				}
			}
			
			i = 0;
			for (Sector sector : sectors) {
				if (sector != null) {
					Color sectorColor = sector.color();
					Double size = sector.size();
					double scaleFactor = 1d;
					// The scale factor shrinks each sector about the circle's centre. A null size
					// collapses the sector to nothing in MIN_AND_MAX and MULTIPLY modes, while
					// NO_SCALING keeps the full radius.
					if (scaleSizes.equals(Scale.MIN_AND_MAX)) {
						if (size == null) {
							scaleFactor = 0d;
						} else {
							// When all sizes are equal, every sector gets full size, which avoids
							// dividing by zero below.
							if (fullMin == fullMax) {
								scaleFactor = 1d;
							} else {
								// The smallest sector is scaled to 1 - 1.5 * outerLayerFraction
								// and the largest to 1. With the default 1/6, the smallest is 0.75
								// and a size halfway between min and max is 0.875.
								double minScale = 1d - (1.5 * outerLayerFraction);
								scaleFactor = ((size - fullMin) / (fullMax - fullMin)) * (1d - minScale) + minScale;
							}
						}
					} else if (scaleSizes.equals(Scale.MULTIPLY)) {
						if (size == null) {
							scaleFactor = 0d;
						} else {
							// In MULTIPLY mode the size is used directly, so values above 1 draw
							// past the padded bounds and negative values give a negative width.
							scaleFactor = size;
						}
					}
					
					// Sectors get equal angles by index, not by size. Null entries still take up
					// their slot because i is incremented for them as well. With four sectors,
					// each spans 90 degrees, starting at 0, 90, 180 and 270.
					double startAngle = (((double)i)/ ((double)sectors.size())) * 360d;
					double angleExtent = (1d / ((double)sectors.size())) * 360d;
					double height_inter = ((double)(height - actual_padding + 1));
					double width_inter = ((double)(width - actual_padding + 1));
					double offsetX = (width_inter - (width_inter * scaleFactor))/2;
					double offsetY = (height_inter - (height_inter * scaleFactor))/2;
					Arc2D.Double shape = new Arc2D.Double(padding + 2 + offsetX, padding + 2 + offsetY, 
							  width_inter * scaleFactor, 
							  height_inter * scaleFactor, 
							  startAngle, angleExtent, sectors.size() == 1 ? Arc2D.CHORD : Arc2D.PIE);
					
					g.setPaint(makePaint(shape, sectorColor, dark, selected));
					g.fill(shape);
					g.setPaint(makePaint(shape, border, dark, selected));
					g.draw(shape);
				}
				i++;
			}

			
			// The central circle is painted after the sectors so it covers their inner part. The
			// sectors then show only as a ring of width outer_size.
			if (centralColor != null){
				//draw central circle
				Arc2D.Double centralShape = new Arc2D.Double(padding + 2 + outer_size, padding + 2 + outer_size, width - actual_padding + 1 - (2 * outer_size), height - actual_padding + 1 - (2 * outer_size), 0, 360d, Arc2D.CHORD);
				g.setPaint(makePaint(centralShape, c, dark, selected));
				g.fill(centralShape);
				g.setPaint(makePaint(centralShape, border, dark, selected));
				g.draw(centralShape);
			}
			
			i = 0;
			for (Sector sector : sectors) {
				if (sector != null) {
					
					Icon icon = sector.icon();
					double startAngle = (((double)i)/ ((double)sectors.size())) * 360d;
					double angleExtent = (1d / ((double)sectors.size())) * 360d;
					// Icons use the central circle's bounds, so drawIconOnArc places them on the
					// central circle's rim at each sector's mid-angle. They are drawn last so the
					// circle does not cover them.
					Arc2D.Double arc = new Arc2D.Double(padding + 2 + outer_size, padding + 2 + outer_size, width - actual_padding + 1 - (2 * outer_size), height - actual_padding + 1 - (2 * outer_size), 
							  startAngle, angleExtent, sectors.size() == 1 ? Arc2D.CHORD : Arc2D.PIE);
					if (icon != null) drawIconOnArc(g, arc, icon);
				}
				i++;
			}

			// The selection ring is drawn twice: first a solid black ring, then a white dashed
			// ring on top. This gives alternating black and white dashes that show against any
			// colour. The previous stroke is restored afterwards.
			if (selected) {
				oldStroke = g.getStroke();				
				Arc2D.Double rect = new Arc2D.Double(padding + 2, padding+2, width - actual_padding + 1, height - actual_padding + 1, 0, 360d, Arc2D.CHORD);
				g.setColor(Color.black);
				g.setStroke(thick);	
				g.draw(rect);
				
				g.setColor(Color.white);
				g.setStroke(thickDashed);
				g.draw(rect);

				g.setStroke(oldStroke);
			}
		}

		// Give back top left corner for next drawing
		g.translate(- x + padding - 1, - y + padding - 1);
	}
	
	/**
	 * @param sampleSelected selects the sample for display
     * @param labelString text to use
     * @param arcText text to use to describe the sector arcs
     * @param symbols key/values for a legend denoting icons on each target circle
	 * @return a key describing the stamp
	 */
	public JView makeTargetKey(final Prop<T> sampleSelected, final String labelString, final String arcText, final Map<String, Icon> symbols) {        
		return new legendView(sampleSelected, labelString, arcText, symbols);
	}
	
    /**
     * @param sampleSelected selects the sample for display
     * @param labelString text to use
     * @param arcText text to use to describe the sector arcs
     * @param symbols key/values for a legend denoting icons on each target circle
     * @param centerText text to use to describe the central circle
     * @param extraKey key/values for an additional key shown below the label
     * @return a key describing the stamp
     */
    public JView makeTargetKey(final Prop<T> sampleSelected, final String labelString, final String arcText, 
    		final Map<String, Icon> symbols, final String centerText, final Map<String, Icon> extraKey) {        
    	return new legendView(sampleSelected, labelString, arcText, symbols, centerText, extraKey);
    }

    /**
     * @param sampleSelected selects the sample for display
     * @param labelString text to use
     * @param arcText text to use to describe the sector arcs
     * @param centerText text to use to describe the central circle
     * @param symbols key/values for a legend denoting icons on each target circle
     * @return a key describing the stamp
     */
    public JView makeTargetKey(final Prop<T> sampleSelected, final String labelString, final String arcText, 
    		final String centerText, final Map<String, Icon> symbols) {        
    	return new legendView(sampleSelected, labelString, arcText, symbols, centerText, null);
    }
	
    /**
     * Key to the SectorStamp
     */
	class legendView implements JView, ChangeListener {
		
		private final JPanel root;
        private Prop<T> displayed;
        private Map<String, Icon> symbols;
        private String centerText;
        private String arcText;
		
		/**
         * Create a legend for the SectorStamp with the default central text, and given labels
         * 
         * @param sampleSelected
         * @param labelString
         * @param arcText description of objects within arcs
         * @param legendKeys strings and icons describing target arcs
         */
		public legendView(final Prop<T> sampleSelected, final String labelString, final String arcText, final Map<String, Icon> legendKeys) {
            this(sampleSelected, labelString, arcText, legendKeys, "Center: Sample", null);
		}
		
		
		
        /**
         * Create a legend for the SectorStamp
         * 
         * @param sampleSelected
         * @param labelString
         * @param arcText description of objects within arcs
         * @param symbols strings and icons describing objects
         * @param centerText description of target within central circle
         * @param extraKey strings and icons shown below the label, or null
         */
		public legendView(final Prop<T> sampleSelected, final String labelString, final String arcText, final Map<String, Icon> symbols, final String centerText, Map<String, Icon> extraKey) {
			this.centerText = centerText;
			this.arcText = arcText;
	        this.symbols = symbols;
	        
	        // Register to hear if the prop changes
	        displayed = sampleSelected;
	        
			root = new JPanel();
			root.setLayout(new BorderLayout());
			root.add(drawPanel, BorderLayout.CENTER);
			if (extraKey == null) {
				root.add(new JLabel(labelString), BorderLayout.SOUTH);
			} else {
				JPanel keyPanel = new JPanel(new GridLayout(extraKey.size(),1));
				for (Map.Entry<String, Icon> extraKeyEntry : extraKey.entrySet()) {
					keyPanel.add(new JLabel(extraKeyEntry.getKey(), extraKeyEntry.getValue(), SwingConstants.LEFT));
				}
				
				JPanel legendPanel = new JPanel(new BorderLayout());
				legendPanel.add(new JLabel(labelString), BorderLayout.CENTER);
				legendPanel.add(keyPanel, BorderLayout.SOUTH);
				root.add(legendPanel, BorderLayout.SOUTH);
			}
			root.add(new JLabel("<html><b>Legend</b></html>"), BorderLayout.NORTH);
			root.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			
            // The listener is removed in dispose. A legend that is never disposed keeps receiving
            // changes from the selection prop.
            sampleSelected.features().addListener(this);
		}

        /**
         * The legend renders the current selection with the stamp itself at a fixed 80x80 size,
         * vertically centred and 10 pixels from the left.
         */
        final JPanel drawPanel = new JPanel() {

            @Override
            public void paintComponent(Graphics g2) {
            	
                Graphics2D g = (Graphics2D) g2;
                
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getSize().width;
                int h = getSize().height;
                
                g.clearRect(0, 0, w, h);
                
                int objWidth = 80;
                int objHeight = 80;
                
                // Draw
                SectorStamp.this.paint(g, false, true, displayed.get(), 10, h / 2 - objHeight / 2, objWidth, objHeight, true, new Rectangle(10, h / 2 - objHeight / 2, objWidth, objHeight));
                
                // Draw target centre line
                g.setColor(Color.black);
                // Two black lines one pixel either side of a white line form a white line with a
                // black outline, readable on any fill.
                g.drawLine(10 + (objWidth / 2) - 1, h / 2, 10 + (objWidth / 2) - 1, h / 2 + (objHeight / 2) + 10);
                g.drawLine(10 + (objWidth / 2) + 1, h / 2, 10 + (objWidth / 2) + 1, h / 2 + (objHeight / 2) + 10);
                g.drawOval(10 + (objWidth / 2) - 2, h / 2 - 2, 4, 4);
                g.setColor(Color.white);
                g.drawLine(10 + (objWidth / 2), h / 2, 10 + (objWidth / 2), h / 2 + (objHeight / 2) + 10);
                g.setColor(Color.black);
                g.drawString(centerText, 10 + (objWidth / 2) + 3, h / 2 + (objHeight / 2) + 10);
                // Places the arc pointer at 45 degrees, at 0.4 of the object width from the
                // centre. With width 80 this is about 22 pixels in each of x and y, which falls
                // inside the sector ring.
                int startX = (int) (objWidth * Math.cos(Math.PI / 4) * 0.4);
                // Draw sample centre line 
                
                g.setColor(Color.black);
                int lineX = 10 + (objWidth / 2) + startX;
                int lineY = h / 2 - startX;
                g.drawLine(lineX, lineY - 1, lineX + 30, lineY - 1);
                g.drawLine(lineX, lineY + 1, lineX + 30, lineY + 1);
                g.drawOval(lineX - 2, lineY - 2, 4, 4);
                g.setColor(Color.white);
                g.drawLine(lineX, lineY, lineX + 30, lineY);
                g.setColor(Color.black);
                int height = g.getFontMetrics().getHeight();
                g.drawString(arcText, lineX + 30, lineY - 2);
                if (symbols != null) {
                    int symbolNumber = 0;
                    for (Map.Entry<String, Icon> symbolEntry : symbols.entrySet()) {
                        g.setColor(Color.black);
                        // Each symbol entry goes on its own text line below the arc label, in the
                        // map's iteration order.
                        g.drawString(symbolEntry.getKey(), lineX + 30 + 7, lineY - 2 + (symbolNumber + 1) * height);
                        Icon symbol = symbolEntry.getValue();
                        symbol.paintIcon(null, g, lineX + 30 - (symbol.getIconWidth() / 2), lineY - 2 + (symbolNumber + 1) * height - 5 - (symbol.getIconHeight() / 2));
                        symbolNumber++;
                    }
                }
            }
        };
        
		@Override
		public void change(List<Changeable> changeables, Map<Changeable, Change> changes) {
			update();
		}
		
		@Override
		public boolean isEditing() {
			return false;
		}
		
		@Override
		public void commit() throws CompletionException {
		}
		
		@Override
		public void cancel() {
		}
		
		@Override
		public void update() {
			drawPanel.repaint();
		}

		/**
		 * Must be called to detach this view from the selection prop. Otherwise the prop keeps a
		 * reference to the view.
		 */
		@Override
		public void dispose() {
			displayed.features().removeListener(this);
		}

		@Override
		public JComponent getComponent() {
			return root;
		}

		@Override
		public boolean selfNaming() {
			return false;
		}

		@Override
		public Format format() {
			return Format.LARGE;
		}
	}
}
