/*
 * Paints one sample well for a plate pattern, and shows the sample name and genotype over it when
 * the stamp type is large. The well color comes from the sample's endpoint call through
 * EndpointCallStampAuto.chooseColor, and falls back to the blank-well color when there is no
 * sample or no call. When the stamp type is a tooltip, the color step is replaced by a tooltip
 * background. The first stamp overload draws at a location under a clip; the second draws at the
 * origin, and paint and getBounds rely on it and on the details renderer. The static makeKey
 * builds a legend panel for the same colors.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.SampleEndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointCallDefaultAuto;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.sample.WellStampPainter;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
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
import org.tornetro.ui.impl.ColorSwatchIcon;

/**
 * Stamp for {@link SampleEndpointCallAuto} which colors each well the same way
 * as an {@link EndpointCallStampAuto}, but displays extra details about the
 * sample if the stamp is made with {@link StampType#large()}.
 * <p>
 * The color is chosen with {@link EndpointCallStampAuto#chooseColor}, while the
 * extra details are displayed by a {@link Renderer} built with
 * {@link ListRendererBuilder}.
 */
public class SampleEndpointCallStampAuto implements PatternRenderer<SampleEndpointCallAuto> {

	/**
	 * Static, so every instance draws its well bodies with this one painter.
	 */
	private static final WellStampPainter painter = new WellStampPainter();
        
        /**
         * Keeps the pattern listener registrations that listen and unlisten forward to.
         */
        private final PatternRenderer.Help<SampleEndpointCallAuto> nhelp = new PatternRenderer.Help<SampleEndpointCallAuto>();

	/**
	 * Turns a sample into two labelled rows, "Sample" and "Genotype", used only for large stamps
	 * and for getBounds.
	 */
	private final Renderer<SampleEndpointCallAuto> detailed = new ListRendererBuilder<SampleEndpointCallAuto>()
			.create(new Transformer<SampleEndpointCallAuto, List<Value>>() {

				@Override
				public List<Value> transform(SampleEndpointCallAuto x) {
					List<Value> values = new ArrayList<Value>();
					// A null sample still yields both rows with null values, so the layout keeps
					// the same shape for empty wells.
					values.add(Value.of("Sample", x == null ? null
                        : x.sample().get(), String.class));
					// The call may be null even when the sample is not, which gives a null
					// genotype value.
					values.add(Value.of("Genotype", x == null ? null
                        : x.call().get(),
							String.class));
					return values;
				}
			});

	@Override
    public void stamp(Graphics2D g, boolean current, boolean selected,
        SampleEndpointCallAuto x, Dimension chip, StampType type, Shape clip,
        Point location) {
		// A tooltip gets only the background and no well color; the translate pair lets
		// TooltipHelp draw at the origin and then restores the caller's transform.
		if (type.tooltip()) {
			g.translate(location.x, location.y);
			TooltipHelp.paintBackground(g, chip);
			g.translate(-location.x, -location.y);
		} else {
			// Get color
			Color c = PCRViewUtils.blankWellColor();
			// A null sample or a null call keeps the blank-well color.
			if (x != null) {
				EndpointCallAuto call = x.call().get();
				if (call != null) {
					c = EndpointCallStampAuto.chooseColor(call);
				}
			}
			
			// Paint it
			SampleEndpointCallStampAuto.painter.paint(g, current, selected, c, 
					location.x,
					location.y, chip.width, chip.height, true, clip);
		}
		// This check does not depend on the tooltip branch, so a large tooltip gets the background
		// and then the details.
		if (type.large()) {
			// Render details
			g.translate(location.x, location.y);
			// The details are laid out in chip-local coordinates, which is why the offset is
			// applied here and removed afterwards.
			detailed.paint(g, chip, x);
			g.translate(-location.x, -location.y);
		}

	}

	/**
	 * Same steps as the located overload, but the graphics are taken as already placed at the chip
	 * origin and no clip is passed to the painter.
	 */
	@Override
    public void stamp(Graphics2D g, boolean current, boolean selected,
        SampleEndpointCallAuto x, Dimension chip, StampType type) {
		if (type.tooltip()) {
			TooltipHelp.paintBackground(g, chip);
		} else {
			// Get color
			Color c = PCRViewUtils.blankWellColor();
			if (x != null) {
				EndpointCallAuto call = x.call().get();
				if (call != null) {
					c = EndpointCallStampAuto.chooseColor(call);
				}
			}
			// Paint it
			SampleEndpointCallStampAuto.painter.paint(g, current, selected, c, 0,
					0, chip.width, chip.height, true); 
		}
		if (type.large()) {		
			// Render details
			detailed.paint(g, chip, x);
		}
	}

	@Override
    public Dimension getBounds(Graphics2D g, SampleEndpointCallAuto x) {
		// The size comes only from the details rows; the chip is not measured.
		return detailed.getBounds(g, x);
	}

	@Override
    public void paint(Graphics2D g, Dimension bounds, SampleEndpointCallAuto x) {
        // Passes StampType.Tooltip, so the tooltip background is painted instead of a colored
        // well; details follow only if that type reports large.
        stamp(g, false, false, x, bounds, StampType.Tooltip);
	}

        /**
         * Same behaviour as in {@link Renderer} (see there for details)
         * @param pattern
         * @see Renderer
         */
        @Override
        public void listen(Pattern<SampleEndpointCallAuto> pattern) {
            nhelp.listen(pattern);
        }
    
        /**
         * Same behaviour as in {@link Renderer} (see there for details)
         * @param pattern
         * @see Renderer
         */
        @Override
        public void unlisten(Pattern<SampleEndpointCallAuto> pattern) {
            nhelp.unlisten(pattern);
        }

        @Override
        public boolean shouldRender(SampleEndpointCallAuto x) {
            // Every value is rendered, including a null sample, which stamp shows as an empty
            // well.
            return true;
        }
	
	/**
	 * @return Component which can be added somewhere to describe what each color means
	 */
	public static Component makeKey() {
		JLabel genoTitle = new JLabel("<html><i>Genotypes:</i></html>");
		JLabel genoDescription = new JLabel("<html>Each well is colored according to genotype.</html>");
		
		JLabel keyTitle = new JLabel("<html><i>Key:</i></html>");
		
		// Keys
		JLabel homo1Key = new JLabel(EndpointCallDefaultAuto.HOMOZYGOUS1,
				new ColorSwatchIcon(PCRViewUtils.homo1Color()), JLabel.LEADING);
		JLabel homo2Key = new JLabel(EndpointCallDefaultAuto.HOMOZYGOUS2,
				new ColorSwatchIcon(PCRViewUtils.homo2Color()), JLabel.LEADING);
		JLabel heteroKey = new JLabel(EndpointCallDefaultAuto.HETEROZYGOUS,
				new ColorSwatchIcon(PCRViewUtils.heterozygousColor()), JLabel.LEADING);	
		JLabel noneKey = new JLabel(EndpointCallDefaultAuto.NA,
				new ColorSwatchIcon(PCRViewUtils.naColor()), JLabel.LEADING);
		// Uses the same blank-well color that stamp falls back to when there is no call.
		JLabel emptyKey = new JLabel("Empty",
				new ColorSwatchIcon(PCRViewUtils.blankWellColor()), JLabel.LEADING);
		
		// Spacing
		String cols = "7dlu, fill:10dlu:grow";
		// Only odd rows hold labels, all in column 2, with column 1 acting as a 7dlu indent; the
		// even rows are gaps. Adding a key entry needs two more row specs and a new odd row index
		// below.
		String rows = "pref, 5dlu, pref, 7dlu, pref, 5dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref";
		FormLayout layout = new FormLayout(cols, rows);

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		builder.add(genoTitle, cc.xy(2, 1));		
		builder.add(genoDescription, cc.xy(2, 3));		
		builder.add(keyTitle, cc.xy(2, 5));	
		builder.add(homo1Key, cc.xy(2, 7));
		builder.add(homo2Key, cc.xy(2, 9));
		builder.add(heteroKey, cc.xy(2, 11));
		builder.add(noneKey, cc.xy(2, 13));
		builder.add(emptyKey, cc.xy(2, 15));

		JPanel panel = builder.getPanel();
		// A fixed 320 by 200 size is set as both minimum and preferred.
		panel.setMinimumSize(new Dimension(320, 200));
		panel.setPreferredSize(new Dimension(320, 200));

		return panel;
	}
}
