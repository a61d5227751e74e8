package com.norratro.pcr.view.analysis.melt.auto;

import com.norratro.pattern.ColorMap;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.melt.MeltPeak;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.WellStampPainter;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.graph.ListRendererBuilder;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.ColorSwatchIcon;
import org.tornetro.vector.Vec;

/**
 * Stamp displaying a coloured well reflecting the Tm for a MeltPeak
 * 
 */
public class MeltPeakStampAuto implements PatternRenderer<MeltPeak>
{
	/**
	 * Painter for displaying wells
	 */
	private static final WellStampPainter PAINTER = new WellStampPainter();

	/**
	 * Member for use with rendering and making appropriate use of colours
	 */
	public static final ColorMap COLORMAP = new ColorMap(PCRViewUtils.tmTooHighColor(),
		PCRViewUtils.tmTooLowColor(), Color.blue, Color.cyan, Color.yellow, Color.red);

	/**
	 * Help rendering pattern
	 */
	private final PatternRenderer.Help<MeltPeak> help =
		new PatternRenderer.Help<MeltPeak>();
	
	/**
	 * Range of temperatures used for determining colour
	 */
	private final Prop<Vec> range;
	
	/**
	 * Detailed list renderer
	 */
	private final Renderer<MeltPeak> detailed; 
	
	/**
	 * Constructor taking range to use for colour determination
	 * 
	 * @param range
	 */
	public MeltPeakStampAuto(Prop<Vec> range)
	{
		// Registering the range prop with the helper means a change to the colour range reaches
		// listeners of this renderer, so stamps are redrawn with the new colours.
		help.watch(range);
		this.range = range;
		
		ListRendererBuilder<MeltPeak> builder =
			new ListRendererBuilder<MeltPeak>();
		
		// The detailed renderer lists only the peak temperature; it is used for large stamps and
		// to size the stamp in getBounds.
		detailed = builder.create(new Transformer<MeltPeak, List<Value>>()
		{
			public List<Value> transform(MeltPeak from)
			{
				List<Value> list = new ArrayList<Value>();
				list.add(Value.of("Temperature", from.getTemperature(),
					Double.class));
				return list;
			}
		});
	}

	public void stamp(Graphics2D g, boolean selected, boolean active,
		MeltPeak object, Dimension bounds, StampType expectedType)
	{
		// Important to fill when creating tooltip background,
		// so this doesn't inherit the checkerboard etc from the
		// table. All tooltips should have a solid background.
		if (expectedType.tooltip())
		{
			// This is a tooltip, so do nothing but add the background.
			TooltipHelp.paintBackground(g, bounds);
		}
		else
		{
			boolean filled = true;
			
			// Paint the well
			Color colour = chooseColor(object, range.get());
			// The well is drawn from the origin over the full bounds; this overload has no clip
			// offset.
			PAINTER.paint(g, selected, active, colour, 0, 0, bounds.width,
				bounds.height, filled);
		}
		
		// If the large stamp was requested, then need to
		// paint the detailed version as well
		if (expectedType.large())
		{
			// Large stamps draw the detailed list over the well or tooltip background, so the
			// order of the two paints matters.
			detailed.paint(g, bounds, object);
		}
	}
	
	public Dimension getBounds(Graphics2D g, MeltPeak object)
	{
		// Size comes from the detailed list alone, whatever stamp type is later requested.
		return detailed.getBounds(g, object);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Paints the stamp as a tooltip.
	 */
	public void paint(Graphics2D g, Dimension bounds, MeltPeak object)
	{
		// Painting as a tooltip gives a solid background plus the detailed list, since the tooltip
		// type also reports large in that case.
		stamp(g, false, false, object, bounds, StampType.Tooltip);
	}
	
	/**
	 * Choose a colour for a {@link MeltPeak}
	 * @param meltPeak
	 * @param range
	 * @return {@link Color}
	 */
	public static Color chooseColor(MeltPeak meltPeak, Vec range)
	{
		// A null peak means no Tm, which is shown as a blank well, the same colour the key labels
		// "Empty / Negative".
		if (meltPeak == null)
		{
			return PCRViewUtils.blankWellColor();
		}
		
		double temperature = meltPeak.getTemperature();
		return chooseColor(temperature, range);
	}
	
	/**
	 * Choose a colour for a temperature.
	 * @param temperature
	 * @param range
	 * @return {@link Color}
	 */
	public static Color chooseColor(double temperature, Vec range)
	{
		// Get the relative position within range
		double minTemp = range.val(0);
		double maxTemp = range.val(1);
		
		double relPos = temperature - minTemp;
		double tempRange = maxTemp - minTemp;
		// If min equals max the ratio is NaN or infinite. NaN fails both checks below and goes to
		// the colour map. Example: range 60 to 90, temperature 75 gives ratio 0.5, inside the
		// gradient.
		double ratio = relPos / tempRange;
		
		float f = (float) ratio;
		
		// Check the relative position within range, and
		// choose a gradient colour if 0 <= f <= 1, other wise choose
		// a tmTooHigh/tmTooLow color.
		if (f < 0)
		{
			// Below the minimum, for example 55 in a 60 to 90 range, ratio is -0.17.
			return PCRViewUtils.tmTooLowColor();
		}
		else if (f > 1)
		{
			return PCRViewUtils.tmTooHighColor();
		}
		else
		{
			// The colour map is given the raw temperature and the range rather than the ratio, so
			// it does its own scaling.
			return COLORMAP.chooseColor(temperature, range);
		}
	}
	
	/**
	 * Make a {@link Paint} for use in a key for the colour map.
	 * @param size The Paint should be suitable for drawing shapes of
	 * the given size, if appropriate
	 * @return Paint
	 */
	public static Paint tmGradientPaint(int size)
	{
		return COLORMAP.makeHorizontalPaint(size);
	}

	/**
	 * Make a key for the colours
	 * @return {@link JPanel}
	 */
	public static JPanel makeKey()
	{
		JLabel topLabel = new JLabel("<html>" +
			"Each well is colored by its Tm for the selected peak area." +
			"</html>");
		
		JLabel colormapLabel = new JLabel("Tm within range",
			new ColorSwatchIcon(tmGradientPaint(20)), JLabel.LEADING);
		JLabel negLabel = new JLabel("Tm below minimum",
			new ColorSwatchIcon(PCRViewUtils.tmTooLowColor()), JLabel.LEADING);
		JLabel posLabel = new JLabel("Tm above maximum",
			new ColorSwatchIcon(PCRViewUtils.tmTooHighColor()), JLabel.LEADING);
		JLabel emptyLabel = new JLabel("Empty / Negative",
			new ColorSwatchIcon(PCRViewUtils.blankWellColor()), JLabel.LEADING);
		
		// Two equal growing columns with a 3dlu gap, and three rows: the description spanning both
		// columns, then two rows of swatches.
		FormLayout layout = new FormLayout(
			"fill:30dlu:grow, 3dlu, fill:30dlu:grow,",
			"pref, 7dlu, pref, 3dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.add(topLabel, cc.xyw(1, 1, 3));
		builder.add(colormapLabel, cc.xy(1,3));
		builder.add(emptyLabel, cc.xy(3,3));
		builder.add(negLabel, cc.xy(1,5));
		builder.add(posLabel, cc.xy(3,5));
		return builder.getPanel();
	}

	public void listen(Pattern<MeltPeak> source)
	{
		help.listen(source);
	}

	public void unlisten(Pattern<MeltPeak> source)
	{
		help.unlisten(source);
	}

	/**
	 * Always returns <code>true</code>
	 */
	public boolean shouldRender(MeltPeak object)
	{
		return true;
	}

	public void stamp(Graphics2D g, boolean selected, boolean active,
			MeltPeak object, Dimension bounds,
			StampType expectedType, Shape clipShape, Point clipOffset)
	{
		// Important to fill when creating tooltip background,
		// so this doesn't inherit the checkerboard etc from the
		// table. All tooltips should have a solid background.
		if (expectedType.tooltip())
		{
			// This is a tooltip, so do nothing but add the background.
			// It is easier to just translate the graphics
			// here...
			g.translate(clipOffset.x, clipOffset.y);
			TooltipHelp.paintBackground(g, bounds);
			g.translate(-clipOffset.x, -clipOffset.y);
		}
		else
		{
			boolean filled = true;
			
			// Paint the well
			Color colour = chooseColor(object, range.get());
			// This overload offsets the well by clipOffset and passes the clip shape, so only part
			// of the well may be drawn.
			PAINTER.paint(g, selected, active, colour, clipOffset.x, clipOffset.y,
				bounds.width, bounds.height, filled, clipShape);
		}
		
		// If the large stamp was requested, then need to
		// paint the detailed version as well
		if (expectedType.large())
		{
			// The detailed list is painted in coordinates shifted by clipOffset, and the shift is
			// undone afterwards, so the caller's transform is unchanged.
			g.translate(clipOffset.x, clipOffset.y);
			detailed.paint(g, bounds, object);
			g.translate(-clipOffset.x, -clipOffset.y);
		}
	}
}
