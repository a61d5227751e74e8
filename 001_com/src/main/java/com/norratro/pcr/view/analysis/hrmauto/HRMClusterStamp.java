/*
 * Draws clusters as colored well markers. A stamp can also get a tooltip-style background and a
 * detail block that lists the cluster name. All callers share the one instance returned by get,
 * and it holds a list renderer that is built once during construction. Both stamp overloads use
 * the stamp type to choose between the background and a colored well, then add the detail block
 * when the type asks for a large stamp. paint and getBounds reuse these same pieces, while
 * makeTargetKey builds a separate legend panel.
 */
package com.norratro.pcr.view.analysis.hrmauto;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.hrmauto.HRMCluster;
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
 * Renders an {@link HRMCluster}
 *
 */
public class HRMClusterStamp implements PatternRenderer<HRMCluster> {
	
	/**
	 * Static, so both stamp overloads share this one painter on every call.
	 */
	private static final WellStampPainter PAINTER = new WellStampPainter();
	/**
	 * Instance
	 */
	private static final HRMClusterStamp INSTANCE = new HRMClusterStamp();
	
	/**
	 * Detailed painter
	 */
	private final Renderer<HRMCluster> detailed = makeDetailedRenderer();
	
	/**
	 * @return instance
	 */
	public static HRMClusterStamp get() {
		return INSTANCE;
	}
	
	/**
	 * Enforce singleton status
	 */
	private HRMClusterStamp() {

	}
	
	/**
	 * @return detailed renderer
	 */
	private Renderer<HRMCluster> makeDetailedRenderer() {
		ListRendererBuilder<HRMCluster> b = new ListRendererBuilder<HRMCluster>();
		
		Transformer<HRMCluster, List<Value>> t;
		
		// Turns a cluster into exactly one labeled row, "Genotype" followed by the cluster name. A
		// null cluster or a null name gives "Blank" instead, so the renderer always has one row to
		// draw.
		t = new Transformer<HRMCluster, List<Value>>() {

			@Override
			public List<Value> transform(HRMCluster m) {
				List<Value> values = new ArrayList<Value>();
				String genotypeNameString = "Blank";
				
				
				if(m != null) {
					
					if (m.name().get() != null) {
						genotypeNameString = m.name().get();
					}
					
					
				}
				
				values.add(Value.of("Genotype", genotypeNameString, String.class));
				return values;
			}
			
		};
		
		return b.create(t);		
	};
	
	/**
	 * @see com.norratro.pattern.PatternRenderer#stamp(java.awt.Graphics2D, boolean, boolean, Pattern, java.awt.Dimension, com.norratro.pattern.StampType, java.awt.Shape, java.awt.Point)
	 */
	@Override
	public void stamp(Graphics2D g, boolean selected,
			boolean focus, HRMCluster value, Dimension componentSize, StampType stampType,
			Shape bodyPath,Point anchorPoint) {
		// The tooltip and large checks are independent, so one call can draw both the background
		// and the detail block. The background is painted relative to the anchor, so the origin is
		// shifted there and restored afterwards, which leaves g as the caller passed it.
		if (stampType.tooltip()) {
			g.translate(anchorPoint.x, anchorPoint.y);
			TooltipHelp.paintBackground(g, componentSize);
			g.translate(-anchorPoint.x, -anchorPoint.y);
		} else {
			// Falls back to the blank-well color when there is no cluster or the cluster has no
			// color, so a well is always drawn. The painter takes the anchor and body path
			// directly instead of a shifted origin.
			Color color = PCRViewUtils.blankWellColor();
			if (value != null) {
				Color valueColor = value.color().get();
				if (valueColor != null) {
					color = valueColor;
				}
			}
			PAINTER.paint(g, selected, focus, color, anchorPoint.x, anchorPoint.y, componentSize.width, componentSize.height, true, bodyPath);
		}
		
		if (stampType.large()) {
			// The detail block is laid out from its own origin, so a temporary translation places
			// it at the anchor.
			g.translate(anchorPoint.x, anchorPoint.y);
			detailed.paint(g, componentSize, value);
			g.translate(-anchorPoint.x, -anchorPoint.y);
		}

	}

	/**
	 * @see com.norratro.pattern.PatternRenderer#stamp(java.awt.Graphics2D, boolean, boolean, com.norratro.pattern.Pattern, java.awt.Dimension, com.norratro.pattern.StampType)
	 */
	@Override
	public void stamp(Graphics2D g, boolean selected, boolean focus,
			HRMCluster value, Dimension componentSize, StampType stampType) {
		
		// Makes the same choices as the anchored overload, but draws everything at the component
		// origin, with no body path and no translation.
		if (stampType.tooltip()) {
			TooltipHelp.paintBackground(g, componentSize);
		} else {
			Color color = PCRViewUtils.blankWellColor();
			if (value != null) {
				Color valueColor = value.color().get();
				if (valueColor != null) {
					color = valueColor;
				}
			}
			PAINTER.paint(g, selected, focus, color, 0, 0, componentSize.width, componentSize.height, true);
		}
		
		if (stampType.large()) {
			detailed.paint(g, componentSize, value);
		}
		
	}
	/**
	 * @see com.norratro.pattern.PatternRenderer#getBounds(java.awt.Graphics2D, com.norratro.pattern.Pattern)
	 */
	@Override
	public Dimension getBounds(Graphics2D g, HRMCluster value) {
		// The size comes only from the detail renderer, not from the well marker.
		return detailed.getBounds(g, value);
	}

	/**
	 * @see com.norratro.pattern.PatternRenderer#paint(java.awt.Graphics2D, java.awt.Dimension, java.lang.Object)
	 */
	@Override
	public void paint(Graphics2D g, Dimension componentSize, HRMCluster value) {
		// Delegates to the plain overload with StampType.Tooltip, so what gets drawn follows that
		// type's tooltip and large flags.
		stamp(g, false, false, value, componentSize, StampType.Tooltip);
	}

	/**
	 * @see com.norratro.pattern.PatternRenderer#shouldRender(java.lang.Object)
	 */
	@Override
	public boolean shouldRender(HRMCluster value) {
		// Every cluster is rendered, including a null one, which the stamp methods handle with
		// their fallbacks.
		return true;
	}
	/**
	 * @see com.norratro.pattern.PatternRenderer#listen(Pattern)
	 */
	@Override
	public void listen(Pattern<HRMCluster> value) {
		//Do nothing
	}

	/**
	 * @see com.norratro.pattern.PatternRenderer#unlisten(com.norratro.pattern.Pattern)
	 */
	@Override
	public void unlisten(Pattern<HRMCluster> value) {
		//Do nothing
	}
	/**
	 * Make a panel that is a key
	 * 
	 * @return panel
	 */
	public static JPanel makeTargetKey() {
		JLabel i = new JLabel("<html><i>HRM Genotypes:</i></html>");
		JLabel d = new JLabel("<html>Each well has the same color as the genotype assigned to it.<br />Wells with no sample are gray.</html>");
		// One column that fills the width and grows from 50 dialog units. The rows are a label, a
		// 5dlu gap and a label, which is why the labels go in rows 1 and 3.
		FormLayout layout = new FormLayout(
				"fill:50dlu:grow",
				"pref, 5dlu, pref");

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		builder.add(i, cc.xy(1, 1));
		builder.add(d, cc.xy(1, 3));
		
		return builder.getPanel();

	}
	
}
