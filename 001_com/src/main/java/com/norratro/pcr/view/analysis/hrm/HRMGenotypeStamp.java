/*
 * A single shared pattern renderer that paints each HRM genotype as a well stamp filled with the
 * genotype's color. It falls back to the blank-well color when there is no genotype or the
 * genotype has no color. Tooltip stamps paint only the tooltip background instead of the colored
 * well. Large stamps also draw a detailed value list, which holds the genotype name. The two stamp
 * overloads share this logic; the second shifts drawing by an offset and clips the well. The paint
 * and getBounds methods delegate to this logic, and makeTargetKey builds a legend panel that
 * explains the coloring.
 */
package com.norratro.pcr.view.analysis.hrm;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.hrm.HRMGenotype;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.WellStampPainter;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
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
import org.tornetro.transformer.Transformer;

/**
 * Renderer to display HRMGenotypes as colors
 * 
 *
 */
public class HRMGenotypeStamp implements PatternRenderer<HRMGenotype>
{
	
	/**
	 * Singleton instance
	 */
	private static final HRMGenotypeStamp INSTANCE = new HRMGenotypeStamp();
	
	/**
	 * Get the instance
	 * @return instance
	 */
	public static HRMGenotypeStamp get()
	{
		// Returns the one instance created at class load; the private constructor keeps any other
		// from being made.
		return INSTANCE;
	}

	/**
	 * Painter used
	 */
	private static final WellStampPainter PAINTER = new WellStampPainter();
	
	/**
	 * Renderer for more detailed information
	 */
	private final Renderer<HRMGenotype> detailed = new ListRendererBuilder<HRMGenotype>()
			.create(new Transformer<HRMGenotype, List<Value>>()
			{
				
				@Override
				public List<Value> transform(HRMGenotype pattern_)
				{
					List<Value> values_ = new ArrayList<Value>();
					
					// Shows "Blank" both when there is no genotype and when the genotype has no
					// name.
					String name = "Blank";
					if (pattern_ != null && pattern_.name().get() != null)
					{
						name = pattern_.name().get();
					}
					// The detail list has a single entry: the label "Genotype" with the name,
					// typed as String.
					values_.add(Value.of("Genotype", name, String.class));
					
					return values_;
				}
			});
	
	/**
	 * Private constructor - singleton
	 */
	private HRMGenotypeStamp()
	{
		
	}
	
	/**
	 * @see com.norratro.pattern.PatternRenderer#shouldRender(com.norratro.pattern.Pattern)
	 */
	@Override
	public boolean shouldRender(HRMGenotype pattern)
	{
		// always render
		return true;
	}
	
	/**
	 * @see com.norratro.pattern.PatternRenderer#stamp(java.awt.Graphics2D,
	 * boolean, boolean, com.norratro.pattern.Pattern, java.awt.Dimension,
	 * com.norratro.pattern.StampType)
	 */
	@Override
	public void stamp(Graphics2D g2_, boolean selected_, boolean focused_,
			HRMGenotype pattern_, Dimension size_, StampType type_)
	{
		// The tooltip check and the large check below are separate. A stamp that is both tooltip
		// and large gets the tooltip background plus the details.
		if (type_.tooltip())
		{
			TooltipHelp.paintBackground(g2_, size_);
		}
		else
		{

			// Starts from the blank-well color and replaces it only when a genotype is given and
			// has a color.
			Color color = PCRViewUtils.blankWellColor();
			
			if (pattern_ != null)
			{
				// Use color if specified
				Color specified = pattern_.color().get();
				if (specified != null)
				{
					color = specified;
				}
			}

			// Paints the well from the origin across the full given size.
			PAINTER.paint(g2_, selected_, focused_, color, 0, 0, size_.width,
					size_.height, true);
		}
		
		// The detail renderer can receive a null pattern, which its transform turns into "Blank".
		if (type_.large())
		{
			detailed.paint(g2_, size_, pattern_);
		}
	}
	
	/**
	 * @see com.norratro.pattern.PatternRenderer#stamp(java.awt.Graphics2D,
	 * boolean, boolean, com.norratro.pattern.Pattern, java.awt.Dimension,
	 * com.norratro.pattern.StampType, java.awt.Shape, java.awt.Point)
	 */
	@Override
	public void stamp(Graphics2D g2_, boolean selected_, boolean focused_,
			HRMGenotype pattern_, Dimension size_, StampType type_,
			Shape clipTo_, Point offsetFrom_)
	{
		if (type_.tooltip())
		{
			// The tooltip background is drawn at the origin. The graphics are therefore moved by
			// the offset and moved back afterwards, so later drawing on g2_ is not shifted.
			g2_.translate(offsetFrom_.x, offsetFrom_.y);
			TooltipHelp.paintBackground(g2_, size_);
			g2_.translate(-offsetFrom_.x, -offsetFrom_.y);
		}
		else
		{

			Color color = PCRViewUtils.blankWellColor();
			
			if (pattern_ != null)
			{
				// Use color if specified
				Color specified = pattern_.color().get();
				if (specified != null)
				{
					color = specified;
				}
			}

			// Unlike the other calls, the painter takes the offset and the clip shape directly, so
			// no translation is needed here.
			PAINTER.paint(g2_, selected_, focused_, color, offsetFrom_.x,
					offsetFrom_.y, size_.width, size_.height, true, clipTo_);
		}
		
		if (type_.large())
		{
			// Uses the same translate-and-restore wrap as the tooltip background, so the details
			// line up with the offset well.
			g2_.translate(offsetFrom_.x, offsetFrom_.y);
			detailed.paint(g2_, size_, pattern_);
			g2_.translate(-offsetFrom_.x, -offsetFrom_.y);
		}
	}
	
	/**
	 * @see com.norratro.pattern.PatternRenderer#getBounds(java.awt.Graphics2D,
	 * com.norratro.pattern.Pattern)
	 */
	@Override
	public Dimension getBounds(Graphics2D g2_, HRMGenotype pattern_)
	{
		// The size comes only from the detail list renderer, so it measures the value list rather
		// than the well.
		return detailed.getBounds(g2_, pattern_);
	}
	
	/**
	 * @see com.norratro.pattern.PatternRenderer#paint(java.awt.Graphics2D,
	 * java.awt.Dimension, com.norratro.pattern.Pattern)
	 */
	@Override
	public void paint(Graphics2D g2_, Dimension size_, HRMGenotype pattern_)
	{
		// Paints the pattern as an unselected, unfocused tooltip stamp. Whether the details also
		// appear depends on the large flag of StampType.Tooltip.
		stamp(g2_, false, false, pattern_, size_, StampType.Tooltip);
	}
	
	/**
	 * @see org.tornetro.bean.Bean#listen(org.tornetro.bean.Bean)
	 */
	@Override
	public void listen(Pattern<HRMGenotype> bean_) { }
	
	/**
	 * @see org.tornetro.bean.Bean#unlisten(org.tornetro.bean.Bean)
	 */
	@Override
	public void unlisten(Pattern<HRMGenotype> bean_) { }
	
	/**
	 * Create a panel to act as a key / label for this renderer
	 * @return panel
	 */
	public static JPanel makeTargetKey()
	{
		JLabel label1 = new JLabel("<html><i>HRM Genotypes:</i></html>");
		// The legend text describes the two cases that stamp handles: a well takes its genotype's
		// color, and a well with no sample is gray.
		JLabel label2 = new JLabel("<html>Each well has the same color as the genotype assigned to it.<br />Wells with no sample are gray.</html>");
		// One growing column at least 50 dlu wide holds the two labels, stacked in rows 1 and 3
		// with a 5 dlu gap between them.
		FormLayout layout = new FormLayout("fill:50dlu:grow", "pref, 5dlu, pref");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.add(label1, cc.xy(1, 1));
		builder.add(label2, cc.xy(1, 3));
		return builder.getPanel();
	}
}
