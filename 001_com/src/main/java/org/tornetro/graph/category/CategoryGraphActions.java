package org.tornetro.graph.category;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.GraphSystem;
import org.tornetro.graph.GraphTooltipAdapter;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.button.ButtonHandler;
import org.tornetro.graph.button.ButtonOverlay;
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

/**
 * Standardised actions for {@link CategoryGraphView}.
 *
 */
public class CategoryGraphActions
{

	/**
	 * Enables the tooltip functionality.
	 * Adds a tooltip with the given renderer
	 * @param view to enable for
	 * @param settings containing graph values
	 * @param source containing items
	 * @param sortBy selection
	 * @param ttRenderer to use
	 */
	public static void enableTooltips(CategoryGraphView view, GraphSettings settings, 
			final Prop<CategorySource> source, final Prop<CategorySelect> sortBy,
			Renderer<CategoryItem> ttRenderer)
	{
		// Create hit tester that gets items by mapping mouse position
		final CategoryGraphHitTester hitter = new CategoryGraphHitTester(settings, source, sortBy);
		
		// Create renderer that uses the hit tester item to describe what is
		// under the mouse cursor, using a defined tooltip renderer
		final CategoryGraphTooltipRenderer graphTTRenderer = new CategoryGraphTooltipRenderer(ttRenderer);
		
		// Add the actual tooltip component, given this renderer and hit tester
		final GraphTooltipAdapter<ItemAndBounds> tt = new GraphTooltipAdapter<ItemAndBounds>(graphTTRenderer, hitter);
		// The same adapter is registered both as input and as overlay, so it tracks the mouse and
		// also paints the tooltip.
		view.addInput("+tooltip", tt);
		// Add the overlay
		view.addOverlay(tt);
	}
	
	/**
	 * Enables selection in CategoryGraphs.
	 * Selection is possible by mouse-click, with SHIFT adding to the
	 * existing selection.
	 * @param graph system to enable in
	 * @param settings containing graph values
	 * @param source containing items
	 * @param sortBy to determine order of items
	 */
	public static void enableSelect(GraphSystem graph, final GraphSettings settings, 
			final Prop<CategorySource> source, final Prop<CategorySelect> sortBy)
	{
		// Acts on release only, so a drag that ends over an item still selects it.
		final InputAdapter selectInput = new InputAdapter()
		{
			@Override
			public void release(Vec start, Vec current, Vec delta,
					int button, int onDown)
			{
				// Get the item under the cursor
				HitTest<ItemAndBounds> test = underCursor(settings, source, sortBy, current);
				// A release over empty space leaves the selection as it was.
				if(test.hit())
				{	
					// Clear selection if SHIFT not pressed
					if((onDown & InputEvent.SHIFT_DOWN_MASK) == 0)
					{
						// Without SHIFT the selection is replaced; with SHIFT the item is added to
						// it.
						settings.selection().get().clear();
					}
					
					// Add this item to the selection
					settings.selection().get().add(test.value().item.id());
				}
			}
		};
		
		// Priority 2 places select before save, which uses 10.
		ButtonHandler select = new ButtonHandler(2);
		ButtonOverlay selectOverlay = new ButtonOverlay(select, Views.getIconFactory().getImage(
				IconFactory.IconSize.SMALL, "tornetro", "category-select"));
		
		graph.addInput("select", selectInput);
		graph.addButton("select", select, selectOverlay);
		
		// Makes select the active input straight away, so clicks select items without pressing the
		// button first.
		settings.active().set("select");
	}
	
	/**
	 * Finds the item (with bounds) under the given mouse point
	 * @param settings containing the graph values
	 * @param source containing items
	 * @param sortBy to determine order of items
	 * @param point under the cursor
	 * @return item with bounds under cursor, or a miss, if none
	 */
	static HitTest<ItemAndBounds> underCursor(GraphSettings settings,
			Prop<CategorySource> source, Prop<CategorySelect> sortBy, Vec point)
	{
		if(source.get() == null)
		{
			return HitTest.miss();
		}
		// Determine the right sorting (note: this is a shapshot, sorting changes
		//  after the fact won't affect this method)	
		CategorySelect sorting = sortBy.get();
			
		// Get the axis
		Axis axis = settings.yAxis().get();	
		
		// Get Rectangle2D that should fill the space available to plot the graph
		Rectangle2D plotArea = CategoryGraphPainter.calculatePlotArea(settings.insets(), 
				settings.width().get(), settings.height().get());
		

                 // Sort the items		
		List<List<CategoryItem>> sorted = CategoryGraphPainter.sortByCategory(source.get(), sorting);
                 // Determine the total width and spacing
		int tS = CategoryGraphPainter.calculateTotalSpacing(sorted);
		// Bounds depend on the current width, height, insets and sort, so hit testing matches
		// painting only while these agree with the painter.
		double totalWidth = CategoryGraphPainter.calculateWidth(plotArea, tS);
		
		// Calculate appropriate rectangles to fit all sorted CategoryItems into plotArea
                 Map<CategoryItem, Rectangle> bounds = CategoryGraphPainter.calculateBounds(axis, plotArea, sorted, totalWidth);
		
		// Iterate over each categoryItem
		for(Map.Entry<CategoryItem, Rectangle> e : bounds.entrySet())
		{
                    // Each CategoryItem has associated rectangle of bounds - check if mouse is in bounds                     
                     if(e.getValue().contains(
                    		 Vecs.point(Vecs.translateXY(
                    				 point, 
                    				 -settings.insets().left, 
                    				 -settings.insets().top))))
                     {
                    	// Return the first one that is found
                  	   return HitTest.hit(new ItemAndBounds(e.getKey(), e.getValue()));
                     }
		}

		// Nothing under the cursor
		return HitTest.miss();
	}
	
	
	/**
	 * Creates a tooltip renderer using the given titles and value grabber.
	 * Uses key value pairs.
	 * @param titles to get values for
	 * @param valueGrabber to get values
	 * @return renderer for given titles and value grabber
	 */
	public static Renderer<CategoryItem> build(
			final Iterable<String> titles, final CategoryTooltipValueGrabber valueGrabber)
	{
		// The background colour we want to use
		// TODO: make this configurable somehow
		final Color background = new Color(0.1f, 0.1f, 0.1f, 0.9f);
		
		// Titles and values are fetched for every size and paint call, so both calls size and draw
		// the same text.
		return new Renderer<CategoryItem>()
		{
			
			@Override
			public Dimension getBounds(Graphics2D graphics, CategoryItem t)
			{
				// Use the graph painter method to determine the total dimension required
				return GraphPainterUtils.dimensionFor(graphics, titles, valueGrabber.values(t.a(), t.b(), t.value()));
			}

			@Override
			public void paint(Graphics2D graphics, Dimension bounds, CategoryItem t)
			{
				// Fill the background
				graphics.setColor(background);
				// The near-opaque dark fill covers the whole measured area before the key and
				// value text is drawn over it.
				graphics.fillRect(0, 0, bounds.width, bounds.height);
				GraphPainterUtils.paintKeyValues(graphics, titles, valueGrabber.values(t.a(), t.b(), t.value()));	
			}

			@Override
			public boolean shouldRender(CategoryItem t)
			{
				// TODO: we don't currently know if the tooltip could be empty!
				return true;
			}
			
		};
	}
	
	/**
	 * Enables save/export of category views.
	 * 
	 * @param source to get CategorySource
	 * @param view containing graph, background etc.
	 * @param sortBy setting for determining sort of items
	 * @param bStyle setting for determining B style
	 * @param aStyle setting for determining A style
	 * @param defaultFile file to save to by default
	 */
	public static void enableSave(final Prop<CategorySource> source, final CategoryGraphView view,
			final Prop<CategorySelect> sortBy, CategoryStyle bStyle, CategoryStyle aStyle, 
			File defaultFile)
	{       	
		// Add save button
		ButtonHandler saveHandler = new ButtonHandler(10);
		
		// Set up overlay
		ButtonOverlay saveOverlay = new ButtonOverlay(saveHandler, Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "actions", "document-save"));
		
		// Create the export group bean to give to the action
		final GraphExportSettings settings = new GraphExportSettings();
		// A single group and settings object is shared by every export from this button, so export
		// options carry over between saves.
		final CategoryExportGroup eg = new CategoryExportGroup(settings, source, view, sortBy, bStyle, aStyle);
		
		// Source for this group bean
		Source<CategoryExportGroup> src = new Source<CategoryExportGroup>()
		{
			@Override
			public CategoryExportGroup get() throws NoInstanceAvailableException
			{
				// Always the same group; this source never throws.
				return eg;
			}
		};
		
		// Create the export actions
		List actions = new ArrayList();
		// SVG is added before PNG.
		actions.add(new ExportSVG());
		actions.add(new ExportPNG());
				
		final SaveAsFromSourceAction<CategoryExportGroup> action = new SaveAsFromSourceAction<CategoryExportGroup>(
				actions,  
                src, "Export Graph", null, "Export Graph", -1,  defaultFile,  null, false);			
		
		saveHandler.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Export the graph
				action.save(eg);
			}
		});
		
		// The action fires when the model fires one, after a press and release inside the button
		// bounds.
		view.add("*save", saveHandler, saveOverlay);
	}
	
	/**
	 * Paints the category graph using the given settings
	 * @param graphics to paint with
	 * @param settings defining how to paint
	 * @param exportSettings defining how to export
	 * @param view to get overlays from
	 * @param source to get CategorySource to render
	 * @param sortBy to determine sort of items
	 * @param bStyle to determine B style
	 * @param aStyle to determine A style
	 */
	static void paint(Graphics2D graphics, GraphSettings settings,
			GraphExportSettings exportSettings,
			CategoryGraphView view,
			CategorySource source, Prop<CategorySelect> sortBy, 
			CategoryStyle bStyle, CategoryStyle aStyle)
	{
		// Set clip 
		graphics.setClip(new Rectangle(settings.width().get(), settings.height().get()));
		
		// Paint the graph background via items
		CategoryGraphPainter.paint(graphics, settings,  
				source, sortBy, bStyle, aStyle);
		
		// Paint the overlays if desired
		if(exportSettings.overlays().get())
		{
			// Overlays are painted in export mode, so those returning false from export, such as
			// buttons, are left out.
			view.renderOverlays(graphics, settings, true);
		}
	}

}
