/*
 * Builds a Swing scatter graph of temperature against time from a property holding a
 * DiagnosticsStore. The series come from DiagnosticsStoreToSeriesCalculation, which recalculates
 * them when the store property changes. The graph settings set the axis titles and the no-data
 * text. A transformer maps each series id to a name for the tooltip. Tooltips, zoom and save are
 * then attached before the graph is wrapped in a CompositeView.
 */
package com.norratro.pcr.driver.real32.diagnostics.view;

import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

import org.tornetro.collection.CList;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.Transformer;
import org.tornetro.util.GeneralUtils;
import org.tornetro.view.JView;
import org.tornetro.view.impl.CompositeView;

/**
 * Produces a {@link JView} of a {@link DiagnosticsStore}
 * 
 */
public class DiagnosticsStoreGraphViewFactory {

	/**
	 * Returns a view with the graph as its only piece, and that graph's component as the
	 * composite's component.
	 */
	public static JView makeView(final Prop<DiagnosticsStore> store) {

		List<JView> pieces = new LinkedList<JView>();

		// Create data on this model
		Prop<CList<ScatterData>> series = DiagnosticsStoreToSeriesCalculation
				.calculationOn(store);

		// The same settings object is shared by the data source and the tooltip renderer, so axis
		// titles and quality apply to both.
		GraphSettings graphSettings = new GraphSettings();
		graphSettings.xStyle().get().axisTitle().set("Time (s)");
		graphSettings.yStyle().get().axisTitle().set("Temperature (C)");
		graphSettings.quality().set(true);
		graphSettings.nullData().set("No Data.");

		// Create a datasource for the graph
		ScatterGraphDataSourceDefault source = new ScatterGraphDataSourceDefault(
				graphSettings, series);

		// Make the graph view
		ScatterGraphView view = new ScatterGraphView(source, true);

		// Names each series by its id, so the ids 0, 1 and 2 must stay in step with those assigned
		// in DiagnosticsStoreToSeriesCalculation; any other id gives null.
		Transformer<ScatterData, String> valSR = new Transformer<ScatterData, String>() {

			@Override
			public String transform(ScatterData datum) {
				if (datum.id().intValue() == 0) {
					return "Setpoint";
				}
				if (datum.id().intValue() == 1) {
					return "Peltier A";
				}
				if (datum.id().intValue() == 2) {
					return "Peltier B";
				}
				return null;
			}
		};

		// Tooltip shows the series name under "Index"
		TextRenderer cleanedRenderer = TooltipHelp.transformRenderer(
				valSR,
				Arrays.asList("Index"),
				new Transformer<String, Iterable<Object>>() {
					@Override
					public Iterable<Object> transform(String fromItem) {
						List<Object> result = new ArrayList<Object>();
						// A null name, from an unknown series id, becomes an empty string, so the
						// Index cell is blank rather than showing "null".
						result.add(fromItem == null ? "" : "" + fromItem);
						return result;
					}
				});

		// Enable tooltips
		ScatterGraphActions.enableTooltips(view, source,
				new ScatterGraphTooltipRenderer(cleanedRenderer, graphSettings));

		// Allow zoom
		ScatterGraphActions.enableZoom(source, view);

		// Allow save
		ScatterGraphActions.enableSave(source, view,
				GeneralUtils.getDocumentsFolder(), PCR.getPathTracking());

		// Add whole view to pieces
		pieces.add(view);

		// The graph view is both the only piece and the source of the displayed component.
		return new CompositeView<JComponent>(pieces, view.getComponent(), false);
	}
}
