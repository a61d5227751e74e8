/*
 * Paints a sample's genotype call, either as a colored well or, for tooltip stamp types, as a
 * tooltip background. For large stamp types it then draws a two-row text list of sample and
 * genotype on top. The well color comes from EndpointCallStamp.chooseColor, so both stamps color a
 * given call the same way. The static makeKey builds a legend panel whose swatches use the same
 * color accessors, so it stays in step with the wells.
 */
package com.norratro.pcr.view.analysis.endpoint;

import com.norratro.pattern.Pattern;
import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;
import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.analysis.endpoint.SampleEndpointCall;
import com.norratro.pcr.analysis.endpoint.impl.EndpointCallDefault;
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

import org.tornetro.graph.ListRendererBuilder;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.ColorSwatchIcon;

public class SampleEndpointCallStamp implements PatternRenderer<SampleEndpointCall> {
	
	private final static WellStampPainter PAINTER = new WellStampPainter();
	
	private final Help<SampleEndpointCall> help = new Help<SampleEndpointCall>();
	
	/**
	 * Text renderer behind the large view and getBounds: it turns a sample call into the rows
	 * "Sample" and "Genotype", giving null values when the sample call itself is null.
	 */
	private final Renderer<SampleEndpointCall> detailed = new ListRendererBuilder<SampleEndpointCall>()
			.create(new Transformer<SampleEndpointCall, List<Value>>() {

			@Override
			public List<org.tornetro.graph.Value> transform(SampleEndpointCall p) {
				List<org.tornetro.graph.Value> vals = new ArrayList<org.tornetro.graph.Value>();
				vals.add(Value.of("Sample", p == null ? null : p.sample().get(), String.class));
				vals.add(Value.of("Genotype", p == null ? null : p.call().get(), String.class));
				return vals;
			}

		});

	@Override
	public void stamp(Graphics2D g, boolean selected, boolean hovered, SampleEndpointCall stampable, Dimension bounds, StampType type, Shape clip, Point translation) {
		if(type.tooltip()) {
			g.translate(translation.x, translation.y);
			TooltipHelp.paintBackground(g, bounds);
			g.translate(-translation.x, -translation.y);
		} else {
			// Falls back to the blank color when there is no sample call or the sample call holds
			// no genotype call, so chooseColor never receives null from here.
			Color color = PCRViewUtils.blankWellColor();
			if(stampable != null) {
				EndpointCall call = stampable.call().get();
				if(call != null) {
					color = EndpointCallStamp.chooseColor(call);
				}
			}
			PAINTER.paint(g, selected, hovered, color, translation.x, translation.y, bounds.width, bounds.height, true, clip);
		}
		// Large stamps draw the text list on top of whichever background was painted above.
		if(type.large()) {
			g.translate(translation.x, translation.y);
			detailed.paint(g, bounds, stampable);
			g.translate(-translation.x, -translation.y);
		}
	}

	@Override
	public void stamp(Graphics2D g, boolean selected, boolean hovered, SampleEndpointCall stampable, Dimension bounds, StampType type) {

		if(type.tooltip()) {
			TooltipHelp.paintBackground(g, bounds);
		} else {
			Color color = PCRViewUtils.blankWellColor();
			if(stampable != null) {
				EndpointCall call = stampable.call().get();
				if(call != null) {
					color = EndpointCallStamp.chooseColor(call);
				}
			}
			PAINTER.paint(g, selected, hovered, color, 0, 0, bounds.width, bounds.height, true);
		}
		if(type.large()) {
			detailed.paint(g, bounds, stampable);
		}
	}

	@Override
	public Dimension getBounds(Graphics2D g, SampleEndpointCall stampable) {
		// Size comes from the text list, not the well, so it fits the detail rows.
		return detailed.getBounds(g, stampable);
	}

	@Override
	public void paint(Graphics2D g, Dimension bounds, SampleEndpointCall stampable) {
		// Tooltip painting at the origin, unselected and unhovered; as Tooltip is passed, the
		// detail list is drawn as well only if that type reports large().
		stamp(g, false, false, stampable, bounds, StampType.Tooltip);
	}

	@Override
	public void listen(Pattern<SampleEndpointCall> pattern) {
		help.listen(pattern);
	}

	@Override
	public void unlisten(Pattern<SampleEndpointCall> pattern) {
		help.unlisten(pattern);
	}

	@Override
	public boolean shouldRender(SampleEndpointCall stampable) {
		return true;
	}
	
	/**
	 * Make a key for use with well stamps
	 * @return the key panel
	 */
	public static Component makeKey() {

		JLabel titleLabel = new JLabel("<html><i>Genotypes:</i></html>");
		
		JLabel instructionLabel = new JLabel("<html>Each well is colored according to genotype.</html>");
		
		JLabel keyLabel = new JLabel("<html><i>Key:</i></html>");
		JLabel homo1Label = new JLabel(EndpointCallDefault.HOMOZYGOUS1, new ColorSwatchIcon(PCRViewUtils.homo1Color()), JLabel.LEADING);
		JLabel homo2Label = new JLabel(EndpointCallDefault.HOMOZYGOUS2, new ColorSwatchIcon(PCRViewUtils.homo2Color()), JLabel.LEADING);
		JLabel hetLabel = new JLabel(EndpointCallDefault.HETEROZYGOUS, new ColorSwatchIcon(PCRViewUtils.heterozygousColor()), JLabel.LEADING);
		JLabel naLabel = new JLabel(EndpointCallDefault.NA, new ColorSwatchIcon(PCRViewUtils.naColor()), JLabel.LEADING);
		JLabel blankLabel = new JLabel("Empty", new ColorSwatchIcon(PCRViewUtils.blankWellColor()), JLabel.LEADING);

		// The narrow first column indents the layout and the second column grows to hold the
		// labels.
		String columnSpec = "7dlu, fill:10dlu:grow";
		// Fifteen rows: the odd rows hold the eight labels and the even rows are fixed gaps, which
		// is why the row counter advances by two.
		String rowSpec = "pref, 5dlu, pref, 7dlu, pref, 5dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref";
		
		FormLayout layout = new FormLayout(columnSpec, rowSpec);

		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		// A second CellConstraints is used for the swatch rows, though both are set the same way
		// through xy.
		CellConstraints cr = new CellConstraints();
		
		// Counter steps 1, 3, 5 up to 15, putting each label on a content row.
		int line = 1;
		builder.add(titleLabel, cc.xy(2, line));
		line += 2;
		builder.add(instructionLabel, cc.xy(2, line));
		line += 2;
		builder.add(keyLabel, cc.xy(2, line));
		line += 2;
		builder.add(homo1Label, cr.xy(2, line));
		line += 2;
		builder.add(homo2Label, cr.xy(2, line));
		line += 2;
		builder.add(hetLabel, cr.xy(2, line));
		line += 2;
		builder.add(naLabel, cr.xy(2, line));
		line += 2;
		builder.add(blankLabel, cr.xy(2, line));
		
		return builder.getPanel();

	}
	

}
