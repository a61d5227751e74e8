/*
 * Static helpers that add behaviour to a category graph view: painting for export, tooltips,
 * click-to-select with a mode button, and a save button. Tooltips and selection both find the item
 * under the cursor through underCursor. It rebuilds item rectangles with the same
 * CategoryGraphPainter calculations used for drawing, so hit areas follow the current source, sort
 * order, axis, insets and size.
 */
package org.tornetro.graph.generic.category;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import org.tornetro.graph.category.CategoryTooltipValueGrabber;
import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.GraphSystem;
import org.tornetro.graph.generic.GraphTooltipAdapter;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.input.InputAdapter;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.ui.IconFactory;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.Views;

public class CategoryGraphActions 
{

	static <T extends Comparable<T>> void paint(Graphics2D g2d, 
			GraphSettings<T> settings, GraphExportSettings exportSettings,
			CategoryGraphView<T> view,
			CategorySource<T> source, 
			Prop<CategorySelect> sortBy,
			CategoryStyle bStyle, 
			CategoryStyle aStyle) 
	{
		// Clips to the full graph size, measured from the origin, so nothing is painted past the
		// requested width and height.
		g2d.setClip(new Rectangle(settings.width().get(), settings.height().get()));

		CategoryGraphPainter.paint(g2d, settings, source, sortBy, bStyle, aStyle);
		
		// Overlays are drawn on top of the graph only when the export settings ask for them.
		if(exportSettings.overlays().get()) {
			view.renderOverlays(g2d, settings, true);
		}
	}

	public static <T extends Comparable<T>> void enableTooltips(CategoryGraphView<T> view, 
			GraphSettings<T> settings, 
			final Prop<CategorySource<T>> source, 
			final Prop<CategorySelect> sortBy, 
			Renderer<CategoryItem<T>> renderer)
	{
		// One hit tester and one tooltip renderer are joined in a single adapter, which is
		// registered as both an input and an overlay.
		final CategoryGraphHitTester tester = new CategoryGraphHitTester<T>(settings, source, sortBy);
		final CategoryGraphTooltipRenderer tooltipRenderer = new CategoryGraphTooltipRenderer<T>(renderer);
		GraphTooltipAdapter adapter = new GraphTooltipAdapter<ItemAndBounds<T>>(tooltipRenderer, tester);
		view.addInput("+tooltip", adapter);
		view.addOverlay(adapter);
	}

	public static <T extends Comparable<T>> void enableSelect(GraphSystem<T> view, 
			final GraphSettings<T> settings, 
			final Prop<CategorySource<T>> source, 
			final Prop<CategorySelect> sortBy) {
		InputAdapter selectMode = new InputAdapter() {
			
			@Override
			public void release(
					Vec point, 
					Vec location, 
					Vec pixel, 
					int buttons,
					int modifiers) 
			{
				// The hit is tested at release, so a press on one bar and a release on another
				// selects the second one.
				HitTest<ItemAndBounds<T>> tested = underCursor(settings, source, sortBy, location );
				if(tested.hit()) {
					// Without this modifier, the hit item replaces the current selection
					if ((modifiers & 64) == 0)
					{
						settings.selection().get().selectionClear();
					} 
					// Every item id in the current source is collected in natural order and passed
					// to selectionAdd together with the hit id.
					NavigableSet<T> all = new TreeSet<T>();
					for(CategoryItem<T> item : source.get().items()) {
						all.add(item.id());
					}
					settings.selection().get().selectionAdd(tested.value().item.id(), all);
				}
			}
		};

		// Placement priority 2. The mode is registered under "select" and then set as the active
		// mode.
		ButtonHandler selectButton = new ButtonHandler(2);
		ButtonOverlay<T> selectOverlay = new ButtonOverlay<T>(selectButton,
				Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "tornetro", "category-select"));
		view.addInput("select", selectMode);
		view.addButton("select", selectButton, selectOverlay );
		settings.active().set("select");
	}


	/**
	 * Returns a miss when there is no source. Otherwise it rebuilds the layout: the plot area from
	 * insets and size, items grouped and sorted by category, the spacing, and each item's
	 * rectangle from the y axis. The location is shifted by minus the left and top insets before
	 * testing, so with insets left 40 and top 10, location (100,50) is tested as (60,40). The
	 * first rectangle that matches, in the map's iteration order, wins.
	 */
	static <T extends Comparable<T>> HitTest<ItemAndBounds<T>> underCursor (
			GraphSettings<T> settings, 
			Prop<CategorySource<T>> source, 
				Prop<CategorySelect> sortBy, 
				Vec location) {
		if(source.get() == null) {
			return HitTest.miss();
		}
		CategorySelect select = sortBy.get();
		Axis yAxis = settings.yAxis().get();
		Rectangle2D useBounds = CategoryGraphPainter.calculatePlotArea(settings.insets(),
				settings.width().get(),
				settings.height().get());
		List<List<CategoryItem<T>>> sorted = CategoryGraphPainter.sortByCategory(source.get(), select);
		int totalSpacing = CategoryGraphPainter.calculateTotalSpacing(sorted);
		double spacing = CategoryGraphPainter.calculateWidth(useBounds, totalSpacing);
		Map<CategoryItem<T>, Rectangle> bounds = CategoryGraphPainter.calculateBounds(
				yAxis,
				useBounds,
				sorted, 
				spacing);
		for(Map.Entry<CategoryItem<T>, Rectangle> bound : bounds.entrySet()) {
			if(bound.getValue().contains(Vecs.point(Vecs.translateXY(location, - settings.insets().left, - settings.insets().top)))) {
				return HitTest.hit(new ItemAndBounds<T>(bound.getKey(), bound.getValue()));
				
			}
		}
		return HitTest.miss();
	}
	
 	public static <T extends Comparable<T>> Renderer<CategoryItem<T>> build( final Iterable<String> titles,
 			final CategoryTooltipValueGrabber grabber ) {
 				
 		// A near-black background at 90% opacity behind the tooltip text.
 		final Color bg = new Color(0.1f, 0.1f, 0.1f, 0.9f);
		return new Renderer<CategoryItem<T>>() {

			@Override
			public Dimension getBounds(Graphics2D g2d, CategoryItem<T> data) {
				// Uses the same grabber values as paint, so the measured size fits the text that
				// is painted.
				Iterable<Object> values = grabber.values(data.a(), data.b(), data.value());
	 			return GraphPainterUtils.dimensionFor(g2d, titles, values);
			}

			@Override
			public void paint(Graphics2D g2d, Dimension bounds, CategoryItem<T> data) {
				g2d.setColor(bg);
				g2d.fillRect(0, 0, bounds.width, bounds.height);
				Iterable<Object> values = grabber.values(data.a(), data.b(), data.value());
				GraphPainterUtils.paintKeyValues(g2d, titles, values);
			}

			@Override
			public boolean shouldRender(CategoryItem<T> t) {
				// Every item gets a tooltip; there is no filtering.
				return true;
			}
		};
	}
 	
 	public static <T extends Comparable<T>> void enableSave(final Prop<CategorySource<T>> graph, 
 			CategoryGraphView<T> view, 
 			final Prop<CategorySelect> sortBy,
 			final CategoryStyle bStyle,
 			final CategoryStyle aStyle,
			File defaultFile) {
		

 		// Placement priority 10 for the save button.
 		ButtonHandler buttonHandler = new ButtonHandler(10);
 		final GraphExportSettings settings = new GraphExportSettings();
 		final CategoryExportGroup<T> group = new CategoryExportGroup<T>(
 				settings, graph, view, sortBy, bStyle, aStyle);
 		// Always returns the one group built above, so each save works from the same properties.
 		final Source<CategoryExportGroup<T>> groupSource = new Source<CategoryExportGroup<T>>() {
			@Override
			public CategoryExportGroup<T> get() throws NoInstanceAvailableException {
				return group;
			}
 		};
 		// SVG and PNG exporters are offered as the save formats.
 		List saveAsChoosers = new ArrayList();
 		saveAsChoosers.add(new ExportSVG());
 		saveAsChoosers.add(new ExportPNG());
 		final SaveAsFromSourceAction<CategoryExportGroup<T>> saveAction = new SaveAsFromSourceAction<CategoryExportGroup<T>>(
 				saveAsChoosers,
 				groupSource,
 				"Export Graph",
 				null,
 				"Export Graph",
 				-1,
 				defaultFile,
 				null,
 				false );
		buttonHandler.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each click saves the same group, built once when the button is created.
				saveAction.save(group);
			}
		});
		ButtonOverlay<T> overlay = new ButtonOverlay<T>(buttonHandler,
				Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "actions", "document-save"));
		view.add("*save", buttonHandler, overlay);
	}
	
	
}
