package com.norratro.pcr.view.sample;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.wells.TargetAssignmentRenderer;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignment;
import com.norratro.pcr.wells.TargetType;
import com.norratro.pcr.wells.Well;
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

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.graph.ListRendererBuilder;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TableCellRendererAdapter;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.ColorSwatchIcon;
import org.tornetro.util.GeneralUtils;

/**
 * 
 * A {@link PatternRenderer} for painting wells
 * in Pattern GUIs.
 * This represents different {@link TargetType}s with different {@link Color}s,
 * and can also draw a label indicating the target type in the assignment
 * of a particular well.
 * 
 */
public class WellTargetStamp implements PatternRenderer<Well>
{
	
	//Standards are... scaled...
	//Make them brown-ish
	private static final Color STANDARD_COLOR = GeneralUtils.scaleColor(
		new Color(243, 198, 100), 0.8);
	
	//Negatives become blue-ish
	private static final Color NEGATIVE_COLOR = new Color(78, 78, 203);
	
	//Unknowns become black
	private static final Color UNKNOWN_COLOR = new Color(0, 0, 0);
	
	/**
	 * One shared painter serves every stamp instance, so it must hold no per-well state between
	 * paint calls.
	 */
	private static final WellStampPainter PAINTER = new WellStampPainter();
	
	/** Help with patterns */
	private final PatternRenderer.Help<Well> help = new PatternRenderer.Help<Well>();
	
	/** The targets being shown */
	private final Prop<? extends CList<? extends PCRTarget>> targets;
	
	/**
	 * Builds the labelled rows shown in large stamps and supplies the bounds reported by
	 * getBounds.
	 */
	private final Renderer<Well> detailed;
	
	/**
	 * Create a well stamper which will change
	 * colours and details according to the assignment
	 * of the given targets in the well.
	 * 
	 * @param targets the targets to show details for
	 */
	public WellTargetStamp(
		final Prop<? extends CList<? extends PCRTarget>> targets)
	{
		// Watching the targets Prop lets listening patterns repaint when the selected targets
		// change.
		help.watch(targets);
		this.targets = targets;
		
		// TargetAssignment values are drawn with a transparent cell renderer over a white base, 20
		// pixels tall; other value types use the builder's defaults.
		ListRendererBuilder builder = new ListRendererBuilder();
		builder.register(TargetAssignment.class,
			new TableCellRendererAdapter(20,
			TargetAssignmentRenderer.getTransparentTableCellRenderer(Color.WHITE)
			));
		
		//Make a renderer to draw the detailed view
		detailed = builder.create(
			new Transformer<Well, List<Value>>()
		{
			@Override
			public List<Value> transform(Well well)
			{
				List<Value> lv = new ArrayList<Value>();
				if(well != null)
				{
					// A null well yields an empty list, so large stamps of nothing paint no rows.
					CMap<PCRTarget, TAControl> assignment = well.targets().get();
					CList<? extends PCRTarget> t = targets.get();
					
					if(assignment != null && t != null && !t.isEmpty())
					{
						//Take first selected target
						PCRTarget tar = t.get(0);
						// A missing entry for the target means the well is not assigned to it,
						// which is shown as "Blank".
						TAControl ta = assignment.get(tar);
						// Value.of needs a label, the value and its declared class, which picks
						// the registered renderer.
						lv.add(Value.of("Target", tar == null ? "" : tar.name().get(), String.class));
						if(ta == null)
						{
							lv.add(Value.of("Type", "Blank", String.class));
							
						}
						else
						{
							lv.add(Value.of("Type", ta, TargetAssignment.class));
							
						}
						
					}
					
				}
				
				return lv;
			}
		});
		
	}
	
	/**
	 * Offset variant: the painter receives origin and clip directly, but the tooltip background
	 * and detailed renderer draw at zero, so the graphics is translated and restored around them.
	 */
	@Override
	public void stamp(Graphics2D g, boolean selected, boolean hovered,
		Well object, Dimension destSize, StampType type, Shape clippingShape,
		Point origin)
	{
		
		// Tooltips skip the coloured well and paint only the tooltip background; details are still
		// added below if the type is large.
		if(type.tooltip())
		{
			//Tooltip => background drawn on top
			g.translate(origin.x, origin.y);
			TooltipHelp.paintBackground(g, destSize);
			g.translate(-origin.x, -origin.y);
			
		}
		else
		{
			//Decide the colour of the well based on the targets
			Color wellColor = PCRViewUtils.blankWellColor();
			// Keep this colour choice in step with the other stamp method and with makeKey, which
			// shows the same colours.
			CMap<PCRTarget, TAControl> assignment = object.targets().get();
			CList<? extends PCRTarget> t = targets.get();
			
			// Only the first target in the list decides the colour; an empty or null list leaves
			// the blank colour.
			if(assignment != null && t != null && !t.isEmpty())
			{
				//Take first selected target
				TAControl ta = assignment.get(t.get(0));
				if(ta != null)
				{
					// Any type other than the three listed keeps the blank colour.
					TargetType type2 = ta.type().get();
					if(type2 == TargetType.NEGATIVE)
						wellColor = NEGATIVE_COLOR;
					else if(type2 == TargetType.STANDARD)
						wellColor = STANDARD_COLOR;
					else if(type2 == TargetType.UNKNOWN)
						wellColor = UNKNOWN_COLOR;
					
				}
				
			}
			
			//Paint a well, background only
			PAINTER.paint(g, selected, hovered, wellColor, origin.x, origin.y,
				destSize.width, destSize.height, true, clippingShape);
			
		}
		
		//Details
		if(type.large())
		{
			// Translation is undone afterwards so later stamps on the same graphics are not
			// shifted.
			g.translate(origin.x, origin.y);
			detailed.paint(g, destSize, object);
			g.translate(-origin.x, -origin.y);
			
		}
		
	}
	
	@Override
	public void listen(Pattern<Well> pattern)
	{
		help.listen(pattern);
	}
	
	@Override
	public void unlisten(Pattern<Well> pattern)
	{
		help.unlisten(pattern);
	}
	
	/**
	 * Same logic as the offset variant, but drawing at the graphics origin with no clipping shape.
	 */
	@Override
	public void stamp(Graphics2D g, boolean selected, boolean hovered,
		Well object, Dimension destSize, StampType type)
	{
		
		if(type.tooltip())
		{
			//Tooltip => background drawn on top
			TooltipHelp.paintBackground(g, destSize);
			
		}
		else
		{
			//Decide the colour of the well based on the targets
			Color wellColor = PCRViewUtils.blankWellColor();
			CMap<PCRTarget, TAControl> assignment = object.targets().get();
			CList<? extends PCRTarget> t = targets.get();
			
			if(assignment != null && t != null && !t.isEmpty())
			{
				//Take first selected target
				TAControl ta = assignment.get(t.get(0));
				if(ta != null)
				{
					TargetType type2 = ta.type().get();
					if(type2 == TargetType.NEGATIVE)
						wellColor = NEGATIVE_COLOR;
					else if(type2 == TargetType.STANDARD)
						wellColor = STANDARD_COLOR;
					else if(type2 == TargetType.UNKNOWN)
						wellColor = UNKNOWN_COLOR;
					
				}
				
			}
			
			//Paint a well, background only
			PAINTER.paint(g, selected, hovered, wellColor, 0, 0, destSize.width,
				destSize.height, true);
			
		}
		
		//Details
		if(type.large())
		{
			detailed.paint(g, destSize, object);
			
		}
		
	}
	
	@Override
	public boolean shouldRender(Well object)
	{
		// Every well is rendered, including ones with no assignment.
		return true;
	}
	
	@Override
	public void paint(Graphics2D g, Dimension bounds, Well object)
	{
		// Painting as a tooltip gives the tooltip background rather than a coloured well.
		stamp(g, false, false, object, bounds, StampType.Tooltip);
	}
	
	@Override
	public Dimension getBounds(Graphics2D g, Well object)
	{
		// Bounds come from the detailed rows only, so they grow with the number of values listed.
		return detailed.getBounds(g, object);
	}

	/**
	 * Make a little panel advertising the fact that target assignments are
	 * shown when a target is selected. Also shows the colour key.
	 * 
	 * Implemented as a nice JGoodies form.
	 * 
	 * @return a key for this stamp
	 */
	public static JPanel makeKey()
	{
		JLabel assignments = new JLabel("<html><i>Target Assignments:</i></html>");
		JLabel info = new JLabel("<html>Select a target above to display whether it" +
			"<br />is an unknown, standard, negative or empty in each well." +
			"<br />If multiple targets are selected, the first one is displayed.</html>");
		
		JLabel keyTitle = new JLabel("<html><i>Key:</i></html>");
		JLabel unknownTitle = new JLabel(TargetType.UNKNOWN.toString(),
			new ColorSwatchIcon(UNKNOWN_COLOR), JLabel.LEADING);
		
		JLabel standardTitle = new JLabel(TargetType.STANDARD.toString(),
			new ColorSwatchIcon(STANDARD_COLOR), JLabel.LEADING);
		
		JLabel negativeTitle = new JLabel(TargetType.NEGATIVE.toString(),
			new ColorSwatchIcon(NEGATIVE_COLOR), JLabel.LEADING);
		
		JLabel blankTitle = new JLabel("Empty",
			new ColorSwatchIcon(PCRViewUtils.blankWellColor()), JLabel.LEADING);
		
		// Column 2 holds all content after a 7dlu indent; odd rows hold components and even rows
		// are gaps.
		FormLayout layout = new FormLayout(
			"7dlu, pref, fill:0dlu:grow",
			"pref, 5dlu, pref, 7dlu, pref, 5dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref");
		
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		builder.add(assignments, cc.xy(2, 1));
		builder.add(info, cc.xy(2, 3));
		
		builder.add(keyTitle, cc.xy(2, 5));
		builder.add(unknownTitle, cc.xy(2, 7));
		builder.add(standardTitle, cc.xy(2, 9));
		builder.add(negativeTitle, cc.xy(2, 11));
		builder.add(blankTitle, cc.xy(2, 13));
		
		return builder.getPanel();
	}
	
}
