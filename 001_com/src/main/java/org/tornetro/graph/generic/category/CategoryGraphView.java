/*
 * A Swing view for a category graph. Construction sets up a background TaskExecutor running a
 * CategoryGraphPaintingTask, which writes into an image property. The view listens to that
 * property and asks the update manager for an update on each change; update then repaints the
 * component, which draws the latest image and then the overlays. Component resizes are written
 * back into the settings width and height, which is a source of the painting task. Input and
 * overlay registrations go to an InputOverlayHelp, and dispose stops the executor and removes both
 * registrations.
 */
package org.tornetro.graph.generic.category;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.graph.category.ColoredCategoryStyle;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.GraphSystem;
import org.tornetro.graph.generic.InputOverlayHelp;
import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.input.Input;
import org.tornetro.graph.generic.input.InputDelegator;
import org.tornetro.graph.generic.overlay.Overlay;
import org.tornetro.graph.generic.overlay.OverlayManager;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.system.Props;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

/**
 * {@link JView} for a category graph.
 *
 * @param <T> Type of items
 */
public class CategoryGraphView<T extends Comparable<T>> implements GraphSystem<T>, JView, ChangeListener
{
	/**
	 * Settings for this view
	 */
	private final Prop<GraphSettings<T>> settings;

	/**
	 * The image to render
	 */
	private final Prop<BufferedImage> image;

	private final InputOverlayHelp<T> graphSystem;

	/**
	 * Background rendering task execution
	 */
	private final TaskExecutor scheduler;

	/**
	 * Component for this view, wrapper
	 */
	private final JPanel container;
	
	/**
	 * Component for this graph
	 */
	final JComponent component;
	
	/**
	 * The image is null until the first paint completes, so only overlays may be drawn at first.
	 */
	private void renderTo(Graphics2D g, int w, int h, boolean overlay)
	{
		BufferedImage img = image.get();
		
		if (img != null)
			g.drawImage(img, 0, 0, null);
		
		if (overlay)
		{
			renderOverlays(g, settings.get(), false);
		}
		
	}
	
	public void renderOverlays(Graphics2D g, GraphSettings<T> s, boolean anchor)
	{
		// The overlay area is the plot rectangle in component coordinates; 400x300 with insets of
		// 10 gives 10,10,380,280.
		Rectangle r = new Rectangle(s.insets().left, s.insets().top, s.width().get() - s.insets().right - s.insets().left, s.height().get() - s.insets().bottom - s.insets().top);
		
		graphSystem.overlay().paint(g, r, anchor);
	}
	
	
	public CategoryGraphView(
			Prop<CategorySource<T>> items,
			Prop<CategorySelect> sortBy,
			Prop<GraphSettings<T>> settings)
	{
		// Each category gets its own new ColoredCategoryStyle.
		this(items, sortBy, settings, new ColoredCategoryStyle(), new ColoredCategoryStyle());
	}
	
	public CategoryGraphView(
			Prop<CategorySource<T>> items,
			Prop<CategorySelect> sortBy,
			Prop<GraphSettings<T>> settings,
			CategoryStyle aStyle,
			CategoryStyle	bStyle)
	{
		this.settings = settings;
		
		component = new JComponent()
		{
			@Override
			protected void paintComponent(Graphics g)
			{
				// Limits drawing to the component's own bounds.
				g.setClip(new Rectangle(getWidth(), getHeight()));
				renderTo((Graphics2D) g, getWidth(), getHeight(), true);
			}
			
		};
		
		// Registration lets change call updateRequiredBy on this view; dispose undoes it.
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);

		image = PropImmutable.editable(BufferedImage.class, "image", null);

		// The task gets the same image property that this view listens to, so each finished paint
		// reaches change.
		scheduler = new TaskExecutor(new CategoryGraphPaintingTask<T>(image, settings, items, sortBy, aStyle, bStyle));
		
		InputDelegator<T> delegator = new InputDelegator(settings.get());
		
		OverlayManager overlayManager = new OverlayManager(component, delegator.handlers());
		// Attaches the delegator's input handling to the graph component, which the overlay
		// manager above also draws on.
		delegator.attachTo(component);
		
		graphSystem = new InputOverlayHelp<T>(delegator, overlayManager);
		
		//Keep settings size in step with the component size
		component.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// Both sets run inside one acquired change section, and finally releases it even
				// if a set throws.
				Props.getPropSystem().getChangeSystem().acquire();
				try
				{
					settings.get().width().set(component.getWidth());
					settings.get().height().set(component.getHeight());
				}
				finally
				{
					Props.getPropSystem().getChangeSystem().release();
				}
				
			}
			
		});
		

		container = new JPanel(new BorderLayout());
		
		// Preferred size is 100x75; the container's BorderLayout stretches the component to fill
		// it.
		component.setPreferredSize(new Dimension(100, 75));
		
		container.add(component);
		
		// Every new image from the painting task triggers change.
		image.features().addListener(this);

	}

	@Override
	public Format format()
	{
		return Format.LARGE;
	}

	@Override
	public JComponent getComponent()
	{
		return container;
	}

	@Override
	public boolean selfNaming()
	{
		return false;
	}

	/**
	 * @return Settings for this view
	 */
	public Prop<GraphSettings<T>> getSettings()
	{
		return settings;
	}
	
	/**
	 * The view edits nothing, so cancel and commit do nothing and isEditing is always false.
	 */
	@Override
	public void cancel()
	{
	}

	@Override
	public void commit() throws CompletionException
	{
	}

	@Override
	public boolean isEditing()
	{
		return false;
	}

	@Override
	public void dispose()
	{
		// Stops background painting before dropping the update registration and the image
		// listener.
		scheduler.dispose();
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
		image.features().removeListener(this);
	}

	@Override
	public void update()
	{
		// Swing calls paintComponent later, which draws the current image.
		component.repaint();
	}

	@Override
	public void change(List<Changeable> changeables,
			Map<Changeable, Change> changes)
	{
		// Only requests an update; the repaint itself happens in update.
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);	
	}

	@Override
	public void add(String name, Input input, Overlay<T> overlay)
	{
		graphSystem.add(name, input, overlay);
	}

	@Override
	public void addButton(String name, ButtonHandler action,
			ButtonOverlay<T> overlay)
	{
		graphSystem.addButton(name, action, overlay);
	}

	@Override
	public void addButton(String name, ButtonHandler action)
	{
		graphSystem.addButton(name, action);
	}

	@Override
	public void addInput(String name, Input input)
	{
		graphSystem.addInput(name, input);
	}

	@Override
	public void addOverlay(Overlay<T> overlay)
	{
		graphSystem.addOverlay(overlay);
	}

}
