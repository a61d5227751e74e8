package org.tornetro.graph.category;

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

import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.GraphSystem;
import org.tornetro.graph.InputOverlayHelp;
import org.tornetro.graph.button.ButtonHandler;
import org.tornetro.graph.button.ButtonOverlay;
import org.tornetro.graph.input.Input;
import org.tornetro.graph.input.InputDelegator;
import org.tornetro.graph.overlay.Overlay;
import org.tornetro.graph.overlay.OverlayManager;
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
 * Displays a Category Graph.
 */
public class CategoryGraphView implements GraphSystem, JView, ChangeListener {

	private final Prop<GraphSettings> settings;

	/**
	 * Graph image, provided by task
	 */
	private final Prop<BufferedImage> image;

	/**
	 * GraphSystem helper
	 */
	private final InputOverlayHelp graphSystem;

	/**
	 * Scheduler for rendering graph
	 */
	private final TaskExecutor scheduler;

	/**
	 * Component rendering the graph
	 */
	final JComponent component;

	/**
	 * Container, which may have child components
	 */
	private final JPanel container;

	/* (non-Javadoc)
	 * @see org.tornetro.view.JView#format()
	 */
	@Override
	public Format format() {
		return Format.LARGE;
	}

	/**
	 * Renders this component to the given Graphics2D
	 * 
	 * @param g
	 * @param w
	 * @param h
	 * @param overlays 
	 */
	private void renderTo(Graphics2D g, int w, int h, boolean overlays) {
		// Render the graph
		BufferedImage img = image.get();
		if (img != null) {
			g.drawImage(img, 0, 0, null);
		}

		if (overlays) {
			renderOverlays(g, settings.get(), false);
		}

	}

	/**
	 * @param g
	 * @param settings
	 * @param full should show full set of overlays
	 */
	public void renderOverlays(Graphics2D g, GraphSettings settings, boolean full) {
		Rectangle space = new Rectangle(settings.insets().left, settings.insets().top, settings.width().get() - settings.insets().right - settings.insets().left,
				settings.height().get() - settings.insets().bottom - settings.insets().top);
		graphSystem.overlay().paint(g, space, full);
	}

	/**
	 * Default to colored category style
	 * 
	 * @param data
	 * @param sortBy 
	 * @param settings
	 */
	public CategoryGraphView(Prop<CategorySource> data, Prop<CategorySelect> sortBy,
			Prop<GraphSettings> settings) {
		this(data, sortBy, settings, new ColoredCategoryStyle(), new ColoredCategoryStyle());
	}

	/**
	 * @param data 
	 * @param sortBy 
	 * @param settings 
	 * @param aStyle 
	 * @param bStyle 
	 */
	public CategoryGraphView(Prop<CategorySource> data, Prop<CategorySelect> sortBy, Prop<GraphSettings> settings, CategoryStyle aStyle, CategoryStyle bStyle) {
		this.settings = settings;
		
		component = new JComponent() {
			@Override
			protected void paintComponent(Graphics g) {
				// Clipped to the component bounds so overlays do not draw outside it.
				g.setClip(new Rectangle(this.getWidth(), this.getHeight()));
				renderTo((Graphics2D) g, getWidth(), getHeight(), true);
			}
		};
		// Registered so change() can request an update(), which repaints the component.
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		image = PropImmutable.editable(BufferedImage.class, "image", null);
		// The task repaints into image whenever settings, data or sortBy change; image changes
		// then trigger change().
		scheduler = new TaskExecutor(new CategoryGraphPaintingTask(image, settings, data, sortBy, aStyle, bStyle));
		InputDelegator inputDelegator = new InputDelegator(
				settings.get());

		OverlayManager overlayManager = new OverlayManager(
				component, inputDelegator.handlers());
		inputDelegator.attachTo(component);
		graphSystem = new InputOverlayHelp(inputDelegator, overlayManager);

		component.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Width and height are set inside one acquire/release, so listeners see the resize
				// as one change.
				Props.getPropSystem().getChangeSystem().acquire();
				try {
					settings.get().width().set(component.getWidth());
					settings.get().height().set(component.getHeight());
				} finally {
					Props.getPropSystem().getChangeSystem().release();
				}
			}
		});

		container = new JPanel(new BorderLayout());
		component.setPreferredSize(new Dimension(100, 75));
		container.add(component);

		// Listener is added last, once the component and scheduler exist for update() to use.
		image.features().addListener(this);
	}

	/* (non-Javadoc)
	 * @see org.tornetro.view.JView#getComponent()
	 */
	@Override
	public JComponent getComponent() {
		return container;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.view.JView#selfNaming()
	 */
	@Override
	public boolean selfNaming() {
		return false;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.view.JView#cancel()
	 */
	@Override
	public void cancel() {
	}

	/* (non-Javadoc)
	 * @see org.tornetro.view.JView#commit()
	 */
	@Override
	public void commit() throws CompletionException {
	}

	/* (non-Javadoc)
	 * @see org.tornetro.view.JView#isEditing()
	 */
	@Override
	public boolean isEditing() {
		return false;
	}

	// -- BEGIN MEMORY MANAGEMENT --

	@Override
	public void dispose() {
		scheduler.dispose();
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
		image.features().removeListener(this);
	}

	@Override
	public void update() {
		component.repaint();
	}

	/* (non-Javadoc)
	 * @see org.tornetro.properties.change.ChangeListener#change(java.util.List, java.util.Map)
	 */
	@Override
	public void change(List<Changeable> list,
			Map<Changeable, Change> map) {
		// Repaint is deferred to the update manager rather than done in the change callback.
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	// -- END MEMORY MANAGEMENT --

	// -- BEGIN GRAPH SYSTEM --

	/* (non-Javadoc)
	 * @see org.tornetro.graph.GraphSystem#add(java.lang.String, org.tornetro.graph.input.Input, org.tornetro.graph.overlay.Overlay)
	 */
	@Override
	public void add(String description, Input input, Overlay overlay) {
		graphSystem.add(description, input, overlay);
	}
	
	/* (non-Javadoc)
	 * @see org.tornetro.graph.GraphSystem#addButton(java.lang.String, org.tornetro.graph.button.ButtonHandler, org.tornetro.graph.button.ButtonOverlay)
	 */
	@Override
	public void addButton(String description, ButtonHandler input,
			ButtonOverlay overlay) {
		graphSystem.addButton(description, input, overlay);
	}

	/* (non-Javadoc)
	 * @see org.tornetro.graph.GraphSystem#addButton(java.lang.String, org.tornetro.graph.button.ButtonHandler)
	 */
	@Override
	public void addButton(String description, ButtonHandler buttonInput) {
		graphSystem.addButton(description, buttonInput);
	}

	
	/* (non-Javadoc)
	 * @see org.tornetro.graph.GraphSystem#addInput(java.lang.String, org.tornetro.graph.input.Input)
	 */
	@Override
	public void addInput(String description, Input input) {
		graphSystem.addInput(description, input);
	}

	
	/* (non-Javadoc)
	 * @see org.tornetro.graph.GraphSystem#addOverlay(org.tornetro.graph.overlay.Overlay)
	 */
	@Override
	public void addOverlay(Overlay overlay) {
		graphSystem.addOverlay(overlay);
	}

	// -- END GRAPH SYSTEM --
	
	/**
	 * @return graph settings
	 */
	public Prop<GraphSettings> getSettings() {
		return settings;
	}

}
