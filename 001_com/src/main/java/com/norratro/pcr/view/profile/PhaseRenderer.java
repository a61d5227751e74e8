/*
 * Renders Phase objects for list cells as HTML text plus an icon, in two shared instances that
 * differ only in icon style. The detailed instance plots each phase's stages with
 * ScatterGraphPlotter over a PhaseToSeriesCalculation and caches one icon per phase. The simple
 * instance paints a small square glyph chosen by the phase type. Both styles take their sizes from
 * one static GraphSettings prop, configured in the static blocks before any icon is drawn.
 */
package com.norratro.pcr.view.profile;

import com.norratro.pcr.profile.Phase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.util.WeakHashMap;

import javax.swing.Icon;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.scatter.ScatterGraphPlotter;
import org.tornetro.properties.Prop;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.ui.IconAndHTMLRenderer;

public class PhaseRenderer implements IconAndHTMLRenderer {
	/**
	 * Returned by get(); its icons are plotted graphs of the phase's stages.
	 */
	private static final PhaseRenderer INSTANCE_DETAILED = new PhaseRenderer(true);

	private static final PhaseRenderer INSTANCE_SIMPLE = new PhaseRenderer(false);

	/**
	 * Shared by every icon of both instances: plotted icons use width by height (256 by 48), and
	 * every simple glyph is a square whose side is the height, so changing these values resizes
	 * all icons.
	 */
	private static final Prop<GraphSettings> graphSettings = PropImmutable.create(
			GraphSettings.class, "settings",
			new GraphSettings(new Insets(0,0,0,0)));
	
	static {
		graphSettings.get().background().set(Color.WHITE);
	}

	/**
	 * One plotted icon per phase, built on first request; keys are held weakly, so an entry can be
	 * dropped once its phase is no longer referenced elsewhere.
	 */
	private static final WeakHashMap<Phase, Icon> plotters = new WeakHashMap<Phase, Icon>();

	static {
		graphSettings.get().width().set(256);
		graphSettings.get().height().set(48);
		graphSettings.get().xStyle().get().visible().set(false);
		graphSettings.get().yStyle().get().visible().set(false);
		// Pads the x axis by 3% at each end and asks the y axis for the range 0 to 105 when auto
		// zooming, with both axes hidden.
		graphSettings.get().xAxis().get().paddingMin().set(0.03);
		graphSettings.get().xAxis().get().paddingMax().set(0.03);
		graphSettings.get().yAxis().get().setRequiredLimits(0, 105);
		graphSettings.get().yAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
	}

	/**
	 * True selects plotted graph icons, false the per-type glyphs.
	 */
	private boolean renderDetailed;

	public static final PhaseRenderer get() {
		return INSTANCE_DETAILED;
	}
	
	public static final PhaseRenderer getSimple() {
		return INSTANCE_SIMPLE;
	}

	private PhaseRenderer() {
		renderDetailed = false;
	}
	
	private PhaseRenderer(boolean renderPlotter) {
		this.renderDetailed =  renderPlotter;
	}

	@Override
	public boolean canRender(Object o) {
		// True only for Phase instances, which is what getHTML checks before casting.
		return (o instanceof Phase);
	}

	@Override
	public String getHTML(Object o) {
		if(canRender(o)) {
			Phase phase = (Phase)o;
			// A phase shows its name in bold, a line break, then its description; any other object
			// falls back to toString().
			return "<b>"+phase.name().get()+"</b><br />"+phase.description().get();
		} else {
			return o.toString();
		}
	}

	@Override
	public Icon getIcon(Object o) {
		// Callers must pass a Phase here, since both branches cast without calling canRender
		// first.
		if(renderDetailed) {
			if(!plotters.containsKey(o))  {
				final Phase phase = (Phase)o;
				PhaseToSeriesCalculation seriesCalc = new PhaseToSeriesCalculation(phase);
				// paintIcon reads imgSource on every paint, so the icon draws whatever image the
				// plotter currently provides rather than a snapshot.
				final Prop<? extends Image> imgSource = new ScatterGraphPlotter(graphSettings, seriesCalc).asForegroundProp();
				plotters.put(phase, new Icon() {
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) {
						// Scales the plot to the configured width and height with white behind
						// transparent pixels; drawRect covers width+1 by height+1 pixels, so the
						// gray outline reaches one pixel past the icon's reported size.
						g.drawImage(imgSource.get(), x, y,
								graphSettings.get().width().get(), graphSettings.get().height().get(),
								Color.white, null);
						g.setColor(Color.gray);
						g.drawRect(x, y, getIconWidth(), getIconHeight());
					}
				
					@Override
					public int getIconWidth() {
						return graphSettings.get().width().get();
					}
				
					@Override
					public int getIconHeight() {
						return graphSettings.get().height().get();
					}
				});
			}
			return plotters.get(o);
		} else {
			final Phase phase = (Phase)o;
			// Each glyph is a square of side equal to the graph height, drawn after translating to
			// the icon's origin and translated back afterwards so the caller's Graphics is left
			// unchanged.
			switch(phase.phaseType()) {
			case CYCLE:
				return new Icon() {					
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) { 
						g.translate(x, y);
						g.setColor(Color.white);
						g.fillRect(0, 0, getIconWidth(), getIconHeight());
						g.setColor(Color.black);
						// Draws five steps whose level alternates with the low bit of i; with side
						// 48, i=0 runs x 6 to 13 at y 16 then drops to y 32, i=1 runs at y 32 and
						// climbs to 16, ending at x 41 for i=4.
						for(int i = 0; i < 5; i++) {
							int stepStart = (i+1) * getIconWidth() / 7;
							int stepEnd = (i+2) * getIconWidth() / 7;
							int laneTop = (1+(i & 1)) * getIconHeight() / 3;
							int laneBottom = getIconHeight() - laneTop;
							g.drawLine(stepStart, laneTop, stepEnd, laneTop);
							g.drawLine(stepEnd, laneTop, stepEnd, laneBottom);
						}
						g.setColor(Color.gray);
						g.drawRect(0, 0, getIconWidth(), getIconHeight());
						g.translate(-x, -y);
					}
				
					@Override
					public int getIconWidth() {
						return graphSettings.get().height().get();
					}
				
					@Override
					public int getIconHeight() {
						return graphSettings.get().height().get();
					}
				};
			case HOLD:
				return new Icon() {
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) { 
						g.translate(x, y);
						g.setColor(Color.white);
						g.fillRect(0, 0, getIconWidth(), getIconHeight());
						g.setColor(Color.black);
						// With side 48 this is a flat line at y 24 from x 6 to x 41.
						g.drawLine(getIconWidth()/7, getIconHeight()/2,
								6*getIconWidth()/7, getIconHeight()/2);
						g.setColor(Color.gray);
						g.drawRect(0, 0, getIconWidth(), getIconHeight());
						g.translate(-x, -y);
					}
				
					@Override
					public int getIconWidth() {
						return graphSettings.get().height().get();
					}
				
					@Override
					public int getIconHeight() {
						return graphSettings.get().height().get();
					}
				};
			case MELT:
				return new Icon() {
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) { 
						g.translate(x, y);
						g.setColor(Color.white);
						g.fillRect(0, 0, getIconWidth(), getIconHeight());
						g.setColor(Color.black);
						// With side 48 this runs from (6, 32) up to (41, 16), since screen y grows
						// downwards.
						g.drawLine(getIconWidth()/7, 2*getIconHeight()/3,
								6*getIconWidth()/7, getIconHeight()/3);
						g.setColor(Color.gray);
						g.drawRect(0, 0, getIconWidth(), getIconHeight());
						g.translate(-x, -y);
					}
				
					@Override
					public int getIconWidth() {
						return graphSettings.get().height().get();
					}
				
					@Override
					public int getIconHeight() {
						return graphSettings.get().height().get();
					}
				};
			// SPECIAL and any other type draw only a white square with its gray outline.
			case SPECIAL:
				return new Icon() {					
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) { 
						g.translate(x, y);
						g.setColor(Color.white);
						g.fillRect(0, 0, getIconWidth(), getIconHeight());
						g.setColor(Color.gray);
						g.drawRect(0, 0, getIconWidth(), getIconHeight());
						g.translate(-x, -y);
					}
				
					@Override
					public int getIconWidth() {
						return graphSettings.get().height().get();
					}
				
					@Override
					public int getIconHeight() {
						return graphSettings.get().height().get();
					}
				};
			default:
				return new Icon() {					
					@Override
					public void paintIcon(Component c, Graphics g, int x, int y) { 
						g.translate(x, y);
						g.setColor(Color.white);
						g.fillRect(0, 0, getIconWidth(), getIconHeight());
						g.setColor(Color.gray);
						g.drawRect(0, 0, getIconWidth(), getIconHeight());
						g.translate(-x, -y);
					}
				
					@Override
					public int getIconWidth() {
						return graphSettings.get().height().get();
					}
				
					@Override
					public int getIconHeight() {
						return graphSettings.get().height().get();
					}
				};
			}
		}
	}

}
