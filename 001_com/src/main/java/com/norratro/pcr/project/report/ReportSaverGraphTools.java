/*
 * Paints scatter graphs from either of two graph view types into report graphics, with the same
 * steps for both types. Each call takes the view's graph settings through dup(), sizes them and
 * gives them a white background, builds export settings with overlays on, and paints through the
 * matching paintFiltered. It then moves the graphics origin down by the graph height so the next
 * item draws below. exportGraph paints with the legend at a fixed size. exportGraphGatherLegend
 * paints without the legend, centred on the current page at the size the item's ReportItemSettings
 * gives, and hands the legend data to a ReportSaverLegendTools collector.
 */
package com.norratro.pcr.project.report;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.lang.reflect.InvocationTargetException;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.io.tables.Pages;
import org.tornetro.view.JView;

public class ReportSaverGraphTools {

	/**
	 * Paint the graph with its legend onto the given graphics, then move the graphics below the graph
	 */
	public static void exportGraph(Graphics2D g, final JView view, final int defaultWidth, final int defaultHeight, final String filterKey, Set<String> filters)
	{
		// Two scatter view classes from different packages share a name, so the second branch uses
		// fully qualified names; a view matching neither branch leaves g untouched.
		if (view instanceof ScatterGraphView) {
			final ScatterGraphView gView = (ScatterGraphView) view;

			// Sizes and background are set on the object dup() returns, not directly on the one
			// held in the data source's settings Prop.
			GraphSettings s = ((GraphSettings) gView.getDataSource()
					.settings().get()).dup();
			s.width().set(defaultWidth);
			s.height().set(defaultHeight);
			s.background().set(Color.white);

			GraphExportSettings exportSettings = new GraphExportSettings();
			exportSettings.width().set(defaultWidth);
			exportSettings.height().set(defaultHeight);
			exportSettings.overlays().set(true);
			// The legend is drawn as part of the graph here, unlike in exportGraphGatherLegend.
			exportSettings.legend().set(true);

			ScatterGraphActions.paintFiltered(g, s, exportSettings, gView, filterKey, filters);
			// Advances only y by the graph height and leaves x as it is, so graphs painted one
			// after another stack downward.
			g.translate(0, defaultHeight);
			// Clears the clip so later drawing on g is not confined to the painted graph's area.
			g.setClip(null);
		}
		else if (view instanceof org.tornetro.graph.generic.scatter.ScatterGraphView )
		{
			final org.tornetro.graph.generic.scatter.ScatterGraphView gView = (org.tornetro.graph.generic.scatter.ScatterGraphView) view;

			org.tornetro.graph.generic.GraphSettings s = ((org.tornetro.graph.generic.GraphSettings) gView.getDataSource()
					.settings().get()).dup();
			s.width().set(defaultWidth);
			s.height().set(defaultHeight);
			s.background().set(Color.white);

			org.tornetro.graph.generic.view.impl.GraphExportSettings exportSettings = new org.tornetro.graph.generic.view.impl.GraphExportSettings();
			exportSettings.width().set(defaultWidth);
			exportSettings.height().set(defaultHeight);
			exportSettings.overlays().set(true);
			exportSettings.legend().set(true);

			org.tornetro.graph.generic.scatter.ScatterGraphActions.paintFiltered(g, s, exportSettings, gView, filterKey, filters);
			g.translate(0, defaultHeight);
			g.setClip(null);
		}
	}

	/**
	 * Paint the graph centred on the current page without its legend, collecting the legend data instead
	 */
	public static int exportGraphGatherLegend(final Pages pages, final JView view, final ReportItemSettings itemSettings, final ReportSaverLegendTools legend, final Set<String> filters, final String defaultFilterKey)
	{
		final Dimension mainDimension = new Dimension(0, 0);
		// The page size is read once, before the Swing call, and feeds every itemSettings.width
		// and height call below; those results depend only on the page width and the item's
		// current Props.
		final int pageW = pages.currentRealPage().getWidth();
		final int pageH = pages.currentRealPage().getHeight();
		try {
			// invokeAndWait runs the painting on the Swing event thread and blocks until it ends,
			// so the legend data has been added before this method returns; Swing throws an Error
			// if this is called from the event thread itself.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					if (view instanceof ScatterGraphView) {
						final ScatterGraphView gView = (ScatterGraphView) view;

						// Draws on the graphics that pages.peek() returns, so the translations
						// below move that object's origin for whatever draws next.
						final Graphics2D g = pages.peek();

						// Shifts x so the graph is centred: with a page centre of 300 and an item
						// width of 288, the origin moves right by 300 - 144 = 156.
						g.translate(pages.currentPage().getXCenter() - itemSettings.width(pageW, pageH)/2, 0);

						GraphSettings s = ((
								GraphSettings)
								gView.getDataSource().settings().get()).dup();
						s.width().set(itemSettings.width(pageW, pageH));
						s.height().set(itemSettings.height(pageW, pageH));

						s.background().set(Color.white);

						GraphExportSettings exportSettings = new GraphExportSettings();
						exportSettings.width().set(itemSettings.width(pageW, pageH));
						exportSettings.height().set(itemSettings.height(pageW, pageH));
						exportSettings.overlays().set(true);
						// The legend is left out of the image because legend.addData below
						// collects its data for separate drawing.
						exportSettings.legend().set(false);

						ScatterGraphActions
								.paintFiltered(g, s, exportSettings, gView, itemSettings.filterKey().get(), filters);

						// Moves down by the graph height and then undoes the horizontal shift from
						// above, leaving the origin at the left edge just below the graph.
						g.translate(0, itemSettings.height(pageW, pageH));
						g.setClip(null);
						g.translate(-(pages.currentPage().getXCenter() - itemSettings.width(pageW, pageH)/2), 0);
						// Called after painting, with the same filter key and filters the paint
						// used.
						legend.addData(gView, itemSettings.filterKey().get(), filters);

					}
					else if (view instanceof org.tornetro.graph.generic.scatter.ScatterGraphView) {
						final org.tornetro.graph.generic.scatter.ScatterGraphView gView = (org.tornetro.graph.generic.scatter.ScatterGraphView) view;

						final Graphics2D g = pages.peek();

						// Same centring, sizing and origin handling as the first branch, for the
						// other view type.
						g.translate(pages.currentPage().getXCenter() - itemSettings.width(pageW, pageH)/2, 0);

						org.tornetro.graph.generic.GraphSettings s = ((
								org.tornetro.graph.generic.GraphSettings)
								gView.getDataSource().settings().get()).dup();
						s.width().set(itemSettings.width(pageW, pageH));
						s.height().set(itemSettings.height(pageW, pageH));

						s.background().set(Color.white);

						org.tornetro.graph.generic.view.impl.GraphExportSettings exportSettings = new org.tornetro.graph.generic.view.impl.GraphExportSettings();
						exportSettings.width().set(itemSettings.width(pageW, pageH));
						exportSettings.height().set(itemSettings.height(pageW, pageH));
						exportSettings.overlays().set(true);
						exportSettings.legend().set(false); // print legend separately

						org.tornetro.graph.generic.scatter.ScatterGraphActions
								.paintFiltered(g, s, exportSettings, gView, itemSettings.filterKey().get(), filters);

						g.translate(0, itemSettings.height(pageW, pageH));
						g.setClip(null);
						g.translate(-(pages.currentPage().getXCenter() - itemSettings.width(pageW, pageH)/2), 0);
						legend.addData(gView, itemSettings.filterKey().get(), filters);

					}

				}
			});
		} catch (InvocationTargetException e) {
			// A failure inside the painting or an interrupt is only printed, and the method then
			// returns normally.
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return mainDimension.width;
	}
}
