/*
 * Shows a scatter graph in Swing, using a CardLayout container that switches between an empty-data
 * component and a panel that draws a cached image. The constructor hands the image, settings, data
 * and progress props to a ScatterGraphPaintingTask run by a TaskExecutor. It also listens to the
 * image prop: change() only asks the update manager for an update, and update() later repaints and
 * picks the card by whether the image is null. Resizing the panel writes its size into the
 * settings. GraphLayoutManager places a single child along the bottom and sets the bottom inset,
 * while input and overlays are delegated to InputOverlayHelp.
 */
package org.tornetro.graph.generic.scatter;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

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
import org.tornetro.transformer.PathStep;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.impl.LabelView;

/**
 * <p>
 * View for a scatter graph.
 * </p>
 * 
 */
public class ScatterGraphView<T extends Comparable<T>> implements GraphSystem<T>, JView, ChangeListener
{
	/**
	 * Constant identifying the card in a CardLayout
	 * that shows the empty data component.
	 */
	private static final String EMPTY_DATA_CARD = "EMPTY_DATA_CARD";

	/**
	 * Constant identifying the card in a CardLayout
	 * that has the graph image shown.
	 */
	private static final String GRAPH_CARD = "GRAPH_CARD";
	
	/**
	 * Supplies the settings and value props. Settings are read again on every paint of overlays,
	 * layout pass and resize, not cached.
	 */
	private final ScatterGraphDataSource<T> dataSource;
	
	/**
	 * Flag used to indicate whether the graph is popped out
	 */
	private volatile boolean popped;

	final boolean popped()
	{
		return popped;
	}

	final void setPopped(boolean popped)
	{
		this.popped = popped;
	}
	
	/**
	 * Null until an image has been set in the image prop.
	 */
	public final BufferedImage buffer()
    {
        return image.get();
    }
	
	    
    /**
     * Draws the cached image unscaled at the origin. While the image is null nothing is drawn, not
     * even overlays.
     */
    private void renderTo(Graphics2D g, int width, int height, boolean renderOverlays)
    {
        BufferedImage image = this.image.get();

        if (image != null)
        {
        	g.drawImage(image, 0, 0, null);
            if (renderOverlays){
                // Passes false for printing because this path is only used for on-screen painting.
                renderOverlays(g, dataSource.settings().get(), false);
            }
            
        }
    } 
    
    public void renderOverlays(Graphics2D g, GraphSettings<T> settings, boolean printing)
    {
        graphSystem.overlay().paint(g, settings, printing);
    }

	/**
	 * Image used as background
	 */
    private final Prop<BufferedImage> image;
    /**
     * Schedules tasks to update the background image
     */
    private final TaskExecutor scheduler;
    
    
    /**
     * The JComponent provided as the view, switching between the graph
     * and the empty data component.
     */
    private final JPanel container;
    /**
     * Helper to deal with user interaction (input/overlay) on the graph
     */
    private final InputOverlayHelp<T> graphSystem;
    
    /**
     * Default view shown when there is no data
     */
    private LabelView defaultEmptyDataView;
    /**
     * Graph panel whose paintComponent draws the cached image. Its GraphLayoutManager positions
     * any single child component along its bottom edge.
     */
    final JPanel component;
    
    /**
     * Starts at -1.0. It is shared with the painting task and with ScatterGraphActions.progress.
     */
    private Prop<Double> progress;
    
    private final CardLayout cardLayout;
    
    /**
     * Create a view using the default empty data label
     * @param dataSource source of the graph settings and data
     * @param foregroundTask whether to paint in a foreground task;
     * a background task is always used for now
     */
    public ScatterGraphView(ScatterGraphDataSource<T> dataSource, boolean foregroundTask)
    {
        // A null overlay makes the other constructor build the default label view.
        this(dataSource, foregroundTask, null);
    }
    
    public void addComponent(JComponent component){
        // GraphLayoutManager only positions children when there is exactly one, so a second added
        // component leaves both unplaced.
        this.component.add(component);
        
    }
    
    /**
     *
     * @param dataSource source of the graph settings and data
     * @param foregroundTask whether to paint in a foreground task;
     * a background task is always used for now
     * @param emptyDataOverlay optional overlay to show
     * when no data is being shown. If <code>null</code>,
     * a default will be used (a label with a message).
     */
    public ScatterGraphView(ScatterGraphDataSource<T> dataSource, boolean foregroundTask,
        JComponent emptyDataOverlay)
    {       
    	if(emptyDataOverlay == null)
    	{
        	// The label text is derived from the data source's settings through
        	// GraphSettings.toNullData, so it follows whatever settings object the source
        	// currently holds.
        	Prop<String> p = Props.from(String.class, dataSource).via(new PathStep<ScatterGraphDataSource<T>, GraphSettings<T>>()
			{
				@Override
				public Prop<GraphSettings<T>> transform(
					ScatterGraphDataSource<T> source)
				{
					return source.settings();
				}
			}).to(GraphSettings.toNullData);
        	
    		defaultEmptyDataView = new LabelView(p);
    		emptyDataOverlay = defaultEmptyDataView.getComponent();
    		defaultEmptyDataView.getComponent().setHorizontalAlignment(JLabel.CENTER);
    	}
    	
        // paintComponent does not call super, so the panel's content is only the image and
        // overlays drawn by renderTo.
        this.component = new JPanel(new GraphLayoutManager(dataSource))
        {   	
            @Override
            protected void paintComponent(Graphics g0)
            {
            	// Resets the clip to the full panel and applies the component font so overlay text
            	// uses it.
            	g0.setClip(new Rectangle(getWidth(), getHeight()));
            	g0.setFont(getFont());
            	ScatterGraphView.this.renderTo((Graphics2D)g0, getWidth(), getHeight(), true);
            }
        };
        this.dataSource = dataSource;

        // Registration makes the update manager call update() after updateRequiredBy(this).
        // dispose() undoes it.
        Props.getPropSystem().getUpdateManager().registerUpdatable(this);
       
        // Starts as null, so the first update() shows the empty-data card.
        image = PropImmutable.editable(BufferedImage.class, "image",
            (BufferedImage) null);
        // The flag has no other effect: a background TaskExecutor is used either way.
        if(!foregroundTask){
        	System.out.println("Warning: Foreground tasks not yet implemented, using a background task!");
        }
        progress = PropImmutable.editable("progress", -1.0);
        
        // Built after component is assigned, so the task receives the graph panel and not null.
        scheduler = new TaskExecutor(new ScatterGraphPaintingTask(image, dataSource.settings(), dataSource.value(), progress, component));
        
        // Uses the settings value held at construction time.
        InputDelegator<T> inputDelegator = new InputDelegator<T>
               (dataSource.settings().get());
        
        OverlayManager<T> om = new OverlayManager<T>(component, inputDelegator.handlers()); 
        
        inputDelegator.attachTo(component);
        
        graphSystem = new InputOverlayHelp<T>(inputDelegator, om);

        
        // Writes the panel size into the settings. Both sets happen under one acquire, and release
        // is in finally, so the change system is released even if a set throws.
        component.addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {

                Props.getPropSystem().getChangeSystem().acquire();
                try{
                	dataSource.settings().get().width().set(component.getWidth()); 
                	dataSource.settings().get().height().set(component.getHeight()); 
                }finally
                {
                	Props.getPropSystem().getChangeSystem().release();
                }
            }
        });
        
                
        // The layout manager only reports child sizes, so this gives the panel a size of its own.
        component.setPreferredSize(new Dimension(100, 75));
                               
        cardLayout = new CardLayout();
        container = new JPanel(cardLayout);
        // Added first, so CardLayout shows the empty-data card until update() switches.
        container.add(emptyDataOverlay, EMPTY_DATA_CARD);
        container.add(this.component, GRAPH_CARD);
        
        // Makes any change to the image prop call change(). The listener is removed in dispose().
        image.features().addListener(this);
        ScatterGraphActions.progress(this);
    }
	    
       
    public final Prop<Double> progress()
    {
    	return progress;
    }
    
    @Override
    public void change(List<Changeable> changed, Map<Changeable, Change> details)
    {
        // Only schedules work. The repaint and card switch run later in update().
        Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
        
    }

    @Override
    public void update()
    {
    	// The Props lock is held while the image is read and the card chosen, and it is released
    	// in finally.
    	Props.acquire();
    	try{
    		component.repaint();
    		// A null image means no rendered graph yet, so the empty-data card is shown instead of
    		// a blank panel.
    		if(image.get() != null)
    		{
    			cardLayout.show(container, GRAPH_CARD);
    		}else
    		{
    			cardLayout.show(container, EMPTY_DATA_CARD);
    		}
    	}finally
    	{
    		Props.release();
    	}
    }

	/**
	 * Component to display actual graph
	 * @return the component in which the graph is shown
	 */
	public JComponent getGraphComponent()
	{
		return component;
	}
	
    @Override
    public JComponent getComponent()
    {
        return container;
    }
    
    /**
	 * {@inheritDoc}
	 * 
	 * <p>
	 * <b>Note:</b> always returns <code>false</code>
	 * </p>
	 */
    @Override
	public boolean selfNaming(){
	    return false;
	}

	public ScatterGraphDataSource<T> getDataSource()
    {
        return dataSource;
    }
    
    @Override
	public void cancel()
	{
		// Nothing to do
	}

	@Override
	public void commit() throws CompletionException
	{
		// Nothing to do
	}

	@Override
	public boolean isEditing()
	{
		return false;
	}
	
   
    @Override
    public void dispose()
    {
        // After these steps, changes to the image no longer reach this view and the painting
        // executor is disposed.
        graphSystem.dispose();
		scheduler.dispose();
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
		image.features().removeListener(this);  
    }

	@Override
	public Format format()
	{
		return Format.LARGE;
	}

	@Override
	public void add(String name, Input input, Overlay<T> overlay)
	{
		graphSystem.add(name, input, overlay);
	}

	@Override
	public void addButton(String tooltip, ButtonHandler handler,
		ButtonOverlay<T> o)
	{
		graphSystem.addButton(tooltip, handler, o);
	}

	@Override
	public void addButton(String name, ButtonHandler handler)
	{
		graphSystem.addButton(name, handler);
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
	
	public Iterator<Overlay<T>> overlays()
	{
		return graphSystem.overlay().iterator();
	}

    /**
     * Lays out the graph panel's children and feeds the resulting bottom inset back into the graph
     * settings.
     */
    class GraphLayoutManager implements
        LayoutManager
    {

        private ScatterGraphDataSource<T> datasource;
        
                

        public GraphLayoutManager(
           ScatterGraphDataSource<T> datasource){
            this.datasource=datasource;
        }

        @Override
        public void addLayoutComponent(String name, Component comp){

        }

        @Override
        public void layoutContainer(Container parent)
        {
        	// Leave room for the x axis title, if shown
        	int rightEdge = 0;
        	int labelHeight = 0;
        	// Space for the x axis title is reserved only when that axis is visible and its title
        	// is non-empty. Otherwise rightEdge and labelHeight stay 0.
        	if(((Boolean)datasource.settings().get().xStyle().get().visible().get()) && 
        			!datasource.settings().get().xStyle().get().axisTitle().get().isEmpty())
        	{
        		FontMetrics fontMetrics = parent.getFontMetrics(parent.getFont());
    			// Example: a title 40px wide gives rightEdge 43, so the child's width is the
    			// parent width minus 46.
    			rightEdge += 3	// 3px padding
    				+ fontMetrics.stringWidth(datasource.settings().get().xStyle().get().axisTitle().get());

    			labelHeight = fontMetrics.getMaxAscent()+fontMetrics.getMaxDescent();
        	}

            // With zero or several children nothing is positioned and the insets are left
            // unchanged.
            if (parent.getComponents().length == 1)
            {
                Component c = parent.getComponents()[0];
                
                // Pins the child to the bottom edge, one pixel taller than its minimum height,
                // leaving room on the right for the title.
                c.setBounds(0,
                    parent.getSize().height - c.getMinimumSize().height - 1,
                    parent.getSize().width - rightEdge - 3,
                    c.getMinimumSize().height + 1);
                // Example: a child minimum height of 20, a label height of 15 and a tick size of 5
                // give an inset of 40. Both the desired and the actual inset are set to it.
                int insetBottom = c.getMinimumSize().height + labelHeight + 
                		datasource.settings().get().xStyle().get().majorTickStyle().get().tickSize().get();
                datasource.settings().get().setDesiredInsetBottom(insetBottom);
                datasource.settings().get().setInsetBottom(insetBottom);
            }

        }

        @Override
        public Dimension minimumLayoutSize(Container parent){
            // Takes the largest minimum width and height over the children, not their sum.
            Dimension d = new Dimension(0,0);

            for (Component c : parent.getComponents())
            {
                d.width = Math.max(d.width, c.getMinimumSize().width);
                d.height = Math.max(d.height, c.getMinimumSize().height);
            }

            return d;
        }

        @Override
        public Dimension preferredLayoutSize(Container parent){
            return minimumLayoutSize(parent);
        }

        @Override
        public void removeLayoutComponent(Component comp){
        }
    }
}
