package org.tornetro.graph.scatter;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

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
import org.tornetro.view.impl.LabelView;

/**
 * View for a graph with data rendered in separate thread.
 * <br>
 * Additionally supports graph overlays and {@link Input}.
 * <br>
 * Data to render is provided by a {@link ScatterGraphDataSource},
 * that provides enough information for both the rendering and
 * the overlays and inputs.
 */
public class ScatterGraphView implements GraphSystem, JView, ChangeListener {

	/** Constant field for the Card that displays the graph */
	private static final String GRAPH_CARD = "GRAPH_CARD";
	
	/** Constant field for the card we display with nothing visualized, useful
	 * for example for when there are no data series to plot. */
	private static final String EMPTY_DATA_CARD = "EMPTY_DATA_CARD";
	
	/** Source of the data and settings to render */
	private final ScatterGraphDataSource dataSource;

	/** Is the graph drawn to a separate window (popped out) */
	private volatile boolean popped;

	/** Image property containing rendered graph */
	private final Prop<BufferedImage> image;

	/** Task executor which renders graph off the EDT */
	private final TaskExecutor scheduler;
	
	/** Inner Swing component we draw into */
	final JComponent component;
	
	/** CardLayout to hold graph and symbolizing view without data */
	private final CardLayout cardLayout;
	
	/** All the view shows */
	private final JPanel container;
	
	/** Delegated GraphSystem implementation */
	private final InputOverlayHelp graphSystem;
	
	/** Default view to display when the data source provides no data, only used
	 * if no empty data view was passed at construction */
	private LabelView defaultEmptyDataView;
	
	/** Stores progress of the image display, and the background task calculating it */
	private Prop<Double> progress;

	
	/**
	 * The popped flag is volatile, so a change made on one thread is seen by readers on other
	 * threads.
	 */
	final boolean popped() {
		return popped;
	}

	final void setPopped(boolean popped) {
		this.popped = popped;
	}
	

	/** @return the rendered image */
	public final BufferedImage buffer() {
		return image.get();
	}
	
	/**
	 * Paints the buffer image to this view. Overlays are also rendered if flag set.
	 * 
	 * @param g the graphics context to paint to
	 * @param width size of this view
	 * @param height size of this view
	 * @param renderOverlays true if overlays should be drawn, false otherwise
	 */
	private void renderTo(final Graphics2D g, int width,
        int height, boolean renderOverlays) {
		// Use the buffer image
		// Possible that we have no image yet
		BufferedImage img = image.get();
		// No image exists until the background task finishes its first render, so nothing at all
		// is painted before that, overlays included.
		if (img != null) {
			g.drawImage(img, 0, 0, null);
			
			if (renderOverlays) {
				// Iterate overlays and paint them too
				renderOverlays(g, dataSource.settings().get(), false);
			}
		}
		
	}

	public void renderOverlays(Graphics2D g, GraphSettings settings, boolean asExported) {
		graphSystem.overlay().paint(g, settings, asExported);
	}
	

	/**
	 * Create view for a graph with data from a data source.
	 * <br>
	 * Be aware that even though it's a JView, you need to manually
	 * register this view's component in a Java UI.
	 * 
	 * @param dataSource source of data to render
	 * @param backgrounded true if rendering should be done in background, false if it should be on the foreground GUI thread
	 */
	public ScatterGraphView(final ScatterGraphDataSource dataSource, boolean backgrounded) {
		this(dataSource, backgrounded, null);
	}

	/**
	 * Create view for a graph with data from a data source.
	 * <br>
	 * Be aware that even though it's a JView, you need to manually
	 * register this view's component in a Java UI.
	 * 
	 * @param dataSource source of data to render
	 * @param backgrounded whether the graph plotting is done in the foreground or background
	 * @param emptyDataView the view to display when the data source provides no data, if null then a generic view is used
	 */
	public ScatterGraphView(final ScatterGraphDataSource dataSource, boolean backgrounded, final JComponent emptyDataView) {
		// Init the empty data view
		if (emptyDataView == null) {			
			// The empty-data label follows the settings' null-data message through the data
			// source, so the text updates when the settings change.
			final Prop<String> messageProp = Props.from(String.class, dataSource).via(ScatterGraphDataSource.toSettings).to(GraphSettings.toNullData);
			defaultEmptyDataView = new LabelView(messageProp);
			defaultEmptyDataView.getComponent().setHorizontalAlignment(SwingConstants.CENTER);
		}
		
		// Swing component to render does not draw when there is no image
		this.component = new JComponent() {
			protected void paintComponent(Graphics g) {
				// The clip is reset to the whole component before painting, so the image and
				// overlays are bounded by the component and not by any clip Swing passed in.
				g.setClip(new Rectangle(getWidth(), getHeight()));
				renderTo((Graphics2D) g, getWidth(), getHeight(), true);
			};
		};
		// Retain data source
		this.dataSource = dataSource;
		
		// Register ourself with the update manager
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		
		// Initialise image
		image = PropImmutable.editable(BufferedImage.class, "image", (BufferedImage) null);
		
		// Rendering is always done on a background task
		if(!backgrounded) {
			// The backgrounded flag is not honoured; rendering always runs on a background task.
			System.out.println("Warning: Foreground tasks not yet implemented, using a background task!");
		}

		// Declare progress and initialise to -1 (pending value)
		progress = PropImmutable.editable("progress", -1.0d);
		
		// Respond to series and settings of DataSource 
		// (task will rerun when these change, but not otherwise)
		scheduler = new TaskExecutor(new ScatterGraphPaintingTask(image, dataSource.settings(), dataSource.value(), progress));
		
		// Wrap the swing component up with the graph system implementation
		InputDelegator delegator = new InputDelegator(this.dataSource.settings().get());
		// Overlays and inputs share the delegator's handlers, so an overlay sees the same input
		// state that drives interaction.
		OverlayManager overlaySystem = new OverlayManager(component, delegator.handlers());
		delegator.attachTo(component);
		graphSystem = new InputOverlayHelp(delegator, overlaySystem);
			
		
		// Respond to graphcomponent resize events to update settings size
		component.addComponentListener(new ComponentAdapter(){
			public void componentResized(ComponentEvent e){
				// Settings are changed from a plain Swing event, so acquire the change system first
				Props.getPropSystem().getChangeSystem().acquire();
				try {
					// Sync settings to size
					dataSource.settings().get().width().set(component.getWidth());
					dataSource.settings().get().height().set(component.getHeight());
				} finally {
					Props.getPropSystem().getChangeSystem().release();
				}
			}
		});
		
		// Set container preferred size so it can be squashed but not too small
		component.setPreferredSize(new Dimension(100, 75));
		
		cardLayout = new CardLayout();
		container = new JPanel(cardLayout);
		// The caller's empty view is used when one was given; otherwise the default label created
		// above is used.
		container.add(emptyDataView == null ? this.defaultEmptyDataView.getComponent() : emptyDataView, EMPTY_DATA_CARD);
		container.add(this.component, GRAPH_CARD);
		
		// The view listens to the image so each new render schedules an update, which repaints and
		// picks the card to show.
		image.features().addListener(this);
		
		ScatterGraphActions.progress(this);
	}
	
	
	/** @return double property to monitor the progress of the image, it may not necessarily be up to date */
	public final Prop<Double> progress() {
		return progress;
	}

	@Override
	public void change(List<Changeable> sources, Map<Changeable, Change> details) {
		// No work is done inside the change callback; it only asks the update manager to call
		// update later.
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	@Override
	public void update() {
		Props.acquire();
		try {
			// Swing component needs repainting if we get here
			component.repaint();
			// A null image shows the empty-data card, both before the first render and when there
			// is no data.
			if (this.image.get() != null) {
				this.cardLayout.show(this.container, GRAPH_CARD);
			} else {
				this.cardLayout.show(this.container, EMPTY_DATA_CARD);
			}
		} finally {
			Props.release();
		}
	}
	
	/**
	 * This method is useful for getting access to the graph view's internal component for rearranging it in a window outside
	 * of Props.
	 * 
	 * @return content component showing graph display
	 */
	public JComponent getGraphComponent() {
		return component;
	}

	@Override
	public JComponent getComponent() {
		return container;
	}

	/** @return the source of data and settings rendered by this view */
	public ScatterGraphDataSource getDataSource() {
		return dataSource;
	}

	@Override
	public boolean selfNaming() {
		return false;
	}

	@Override
	public void cancel() {
	}

	@Override
	public void commit() throws CompletionException {
	}

	@Override
	public boolean isEditing() {
		return false;
	}

	@Override
	public void dispose() {
		// Dispose our stuff
		graphSystem.dispose();
		// The scheduler is disposed so the background task stops re-rendering for a view that is
		// gone.
		scheduler.dispose();
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
		// The listener is removed along with the update registration, so later image changes no
		// longer reach a disposed view.
		image.features().removeListener(this);
	}
	
	/**
	 * We desire a large rectangle of space for plotting the graph which the returned format dictates.
	 */
	@Override
	public Format format() {
		return Format.LARGE;
	}


	/** {@inheritDoc} */
	@Override
	public void add(String name, Input input, Overlay overlay) {
		graphSystem.add(name, input, overlay);
	}


	/** {@inheritDoc} */
	@Override
	public void addButton(String name, ButtonHandler handler,
			ButtonOverlay overlay) {
		graphSystem.addButton(name, handler, overlay);
	}


	/** {@inheritDoc} */
	@Override
	public void addButton(String name, ButtonHandler handler) {
		graphSystem.addButton(name, handler);
		
	}


	/** {@inheritDoc} */
	@Override
	public void addInput(String name, Input input) {
		graphSystem.addInput(name, input);
	}


	/** {@inheritDoc} */
	@Override
	public void addOverlay(Overlay overlay) {
		graphSystem.addOverlay(overlay);
	}


	/** @return iterator over the overlays of this view */
	public Iterator<Overlay> overlays() {
		return graphSystem.overlay().iterator();
	}

}
