package com.norratro.pattern;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.graph.overlay.Overlay;
import org.tornetro.graph.overlay.OverlayManager;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.Views;

/**
 * 
 * A 2D display of a collection of stamps according to a (type of) layout.
 * The scale can be set to any value to scale the display.
 * @param <T> the type of object to display
 */
public class Pattern<T> implements JView, ChangeListener {
	
	/**
	 * Graphical component to draw stamps representing the data
	 */
	private final JComponent component;
	
	/**
	 * The data to display
	 */
	private final Reference<? extends CList<T>> data;
	
	/**
	 * The selection
	 */
	private final Prop<? extends CCollection<Integer>> selection;
	
	/**
	 * If true, display most detailed form of stamp possible
	 */
	private final Prop<Boolean> detailed;
	
	/**
	 * The x scale at which to draw the data
	 */
	private final Prop<Integer> xScale;
	
	/**
	 * The y scale at which to draw the data
	 */
	private final Prop<Integer> yScale;
	
	/**
	 * Listeners for events caused by the user's interaction with this editor
	 */
	private final List<PatternListener<T>> listeners;
	
	/**
	 * Manager of overlays drawn on top of the default raw image
	 */
	private final OverlayManager overlays;
	
	/**
	 * Indices currently being modified
	 */
	private Set<Integer> draggedIndices = null;
	
	//Dragged items can be cached since they can not change while dragging.
	//Maintain the caches so that listeners can be called without rebuilding the object.
	//Only use if really needed for performance. 
	private final Set<T> draggedItems = new HashSet<T>();
	
	/**
	 * The previous index that was selected
	 */
	private int previous = -1;
	
	/**
	 * Start index for drag operations
	 */
	private int start = -1;
	
	/**
	 * LastSelection index
	 */
	private int lastSelection = 0;
	/**
	 * Index pressed most recently without shift; copied into lastSelection on release so the next
	 * shift range starts from it.
	 */
	private int nextSelection;
	/**
	 * Extended modifiers captured on press; release and drag test these rather than their own
	 * event's modifiers, so the gesture keeps the state it began with.
	 */
	private int modifiers = 0;
	
	/**
	 * The scrollable front-end to the layout
	 */
	private final JScrollPane scroll;
	
	/**
	 * Layout required to display
	 */
	private final Reference<Layout> layout;
	
	/**
	 * represents the stamps to display
	 */
	private final PatternRenderer<T> stamp;
	
	/**
	 * Add listener to events caused by user interaction
	 * @param listener to add
	 */
	public void addListener(PatternListener<T> listener) {
		listeners.add(listener);
	}
	
	/**
	 * Remove listener from events caused by user interaction
	 * @param listener to remove
	 */
	public void removeListener(PatternListener<T> listener) {
		listeners.remove(listener);
	}
	
	/**
	 * @return true if the component can not use the data present
	 */
	private boolean dataInvalid() {
		// Every handler and paint checks this first, since the layout or data reference, or the
		// value it points to, may be null at any time.
		return layout.value() == null || layout.value().get() == null || 
			data.value() == null || data.value().get() == null;
	}
	
	/**
	 * Add overlay to this pattern
	 * @param overlay to add
	 */
	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}
	
	/**
	 * Add listener and display for events caused by the user's interaction with this editor
	 * @param listener to add
	 * @param overlay to add
	 */
	public void addEditor(PatternListener<T> listener, Overlay overlay) {
		addListener(listener);
		addOverlay(overlay);
	}
	
	/**
	 * Stamp according to the given layout and data
	 * @param <T> the type of stamp
	 * @param width width of stamp to create
	 * @param height height of stamp to create
	 * @param layout to use
	 * @param data to build icon for
	 * @param stamp to use
	 * @return the generated icon
	 */
	public static <T> ImmutableIcon createIcon(int width, int height, Layout layout,
			List<T> data, PatternRenderer<T> stamp) {
		
		int xScale = 1;
		int yScale = 1;
		//Get preferred size of layout
		Dimension preferred = layout.preferredSize(data.size(), xScale, yScale);

		// The working image takes the layout's preferred size at scale 1, not the requested icon
		// size.
		BufferedImage image = new BufferedImage(
				preferred.width, preferred.height, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < preferred.width; i++) {
			for (int j = 0; j < preferred.height; j++) {
				image.setRGB(i, j, 0);
			}
		}
		final Graphics2D g = (Graphics2D) image.createGraphics();
		
		//Set default selected
		Set<Integer> selected = new TreeSet<Integer>();
		for (int i = 0; i < data.size(); i++) {
			//Select everything by default
			selected.add(i);
		}
		
		//Paint component in the preferred size
		paintComponent(g, layout, xScale, yScale, data, false, stamp, selected, 
				layout.makeSelectionSet(), preferred, null);
		
		// Uniform fit factor: a 100x50 preferred image in a 40x40 icon gives ratios 0.4 and 0.8,
		// so scale 0.4 and a 40x20 result.
		double widthRatio = (double) width/preferred.width;
		double heightRatio = (double) height/preferred.height;
		double scale = Math.min(widthRatio, heightRatio);
		
		//New size to scale official image to to fill target size:
		int renderedWidth = (int) (scale*preferred.width);
		int renderedHeight = (int) (scale*preferred.height);
		
		//Scale image so that centered around the middle
		BufferedImage icon = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				icon.setRGB(i, j, 0);
			}
		}
		final Graphics2D g2 = (Graphics2D) icon.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Centres the scaled image; with the 40x20 example, x = 0 and y = 10.
		int x = width/2 - renderedWidth/2;
		int y = height/2 - renderedHeight/2;
		//RenderedX and Y ensure the 1px white border is not overwritten
		int renderedX = x;
		int renderedY = y;
		// A zero or negative offset means the image fills that axis; moving it to 1 keeps room for
		// the frame drawn one pixel outside.
		if (renderedX <= 0) {
			//Make it 1 so that a clean 1 pixel white border exists
			renderedX = 1;
		}
		if (renderedY <= 0) {
			//Make it 1 so that a clean 1 pixel white border exists
			renderedY = 1;
		}
		g2.setColor(Color.white);
		// White backing under the image, because the pattern image is transparent except where
		// stamps are drawn.
		g2.fillRect(renderedX, renderedY, renderedWidth, renderedHeight);
		g2.drawImage(image, renderedX, renderedY, renderedWidth, renderedHeight, null);

		//Frame around the rendered image
		g2.setColor(Color.gray);
		// Frame sits one pixel outside the rendered image, around the white fill.
		g2.draw3DRect(renderedX-1, renderedY-1, renderedWidth-1, renderedHeight-1, true);
		return ImmutableIcon.fromImage(icon);
	}
	
	
	/**
	 * Painting of component
	 * @param <T> type of item to display
	 * @param g graphics to use
	 * @param layout to use (graphics position layout - layout defines preferred size (layouts of the same type have the same size if no scaling))
	 * @param xScale scaling of x-dimension
	 * @param yScale scaling of y-dimension
	 * @param data to draw
	 * @param detailed if true use the most detailed form
	 * @param stamp used to draw
	 * @param selection set of currently selected indices
	 * @param draggedIndices to draw as dragged
	 * @param preferredSize area in which overlays are painted
	 * @param overlays to, perhaps, draw
	 */
	protected final static <T> void paintComponent(Graphics g, Layout layout, int xScale, int yScale,
			List<T> data, boolean detailed, PatternRenderer<T> stamp,
			Collection<Integer> selection, Set<Integer> draggedIndices, Dimension preferredSize, OverlayManager overlays) {
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// Background is painted before any stamp so stamps draw over it.
		layout.background(g2d, data.size(), xScale, yScale);
		
		//Paint stamps
		if (layout.isConstantSizeLayout()) {
			// Constant size layouts give every stamp the same size, so it is computed once with
			// index 0 and reused.
			int width = layout.width(data.size(), xScale, 0);
			int height = layout.height(data.size(), yScale, 0);
			Dimension stampSize = new Dimension(width, height);
			for (int i = 0; i < data.size(); i++) {
				Area outline = layout.surroundings(i, data.size(), xScale, yScale);
				Point point = layout.where(i, data.size(), xScale, yScale);
				StampType type = StampType.Basic;
				if (detailed) {
					type = StampType.Detailed;
				}
				// draggedIndices must not be null here; callers pass either a fresh selection set
				// or the cached one.
				stamp.stamp(g2d, draggedIndices.contains(i), selection.contains(i), 
						data.get(i), stampSize, type, outline, point);
			}
		} else {
			// Variable size layouts are asked for each stamp's own width and height.
			for (int i = 0; i < data.size(); i++) {
				int width = layout.width(data.size(), xScale, i);
				int height = layout.height(data.size(), yScale, i);
				Dimension stampSize = new Dimension(width, height);

				Area outline = layout.surroundings(i, data.size(), xScale, yScale);
				Point point = layout.where(i, data.size(), xScale, yScale);
				StampType type = StampType.Basic;
				if (detailed) {
					type = StampType.Detailed;
				}
				stamp.stamp(g2d, draggedIndices.contains(i), selection.contains(i), 
						data.get(i), stampSize, type, outline, point);
			}
		}
		
		//Draw overlays
		if (overlays != null) {
			// Overlays paint last, on top of all stamps, over the full preferred area from the
			// origin.
			overlays.paint((Graphics2D) g2d,
					new Rectangle(new Point(0, 0), preferredSize), false);
		}
	}

	/**
	 * Constructor
	 * @param layout to use
	 * @param stamp to use
	 * @param data to display
	 * @param selection current selection
	 */
	public Pattern(Reference<Layout> layout, final PatternRenderer<T> stamp,
			Reference<? extends CList<T>> data, Prop<? extends CCollection<Integer>> selection) {
		this.stamp = stamp;
		this.selection = selection;
		this.layout = layout;
		this.data = data;
		listeners = new LinkedList<PatternListener<T>>();
		
		//Create cached dragged indices set
		if (layout != null && layout.value() != null && layout.value().get() != null) {
			// The dragged set comes from the layout so that its fill logic works on it; it stays
			// null while no layout value exists, and mouse handlers would then fail.
			draggedIndices = layout.value().get().makeSelectionSet();
		}

		//Setup internal properties and references
		detailed = PropImmutable.editable("detailed", false);
		xScale = PropImmutable.editable("x-scale", 1);
		yScale = PropImmutable.editable("y-scale", 1);
		stamp.listen(this);
		
		
		//Listen to data changes and self
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		data.features().addListener(this);
		detailed.features().addListener(this);
		selection.features().addListener(this);
		layout.features().addListener(this);
		xScale.features().addListener(this);
		yScale.features().addListener(this);
		
		//Create component and overlay manager
		component = new JComponent() {

			@Override
			public Dimension getPreferredSize() {
				if (dataInvalid()) {
					// Small placeholder size while there is nothing to lay out.
					return new Dimension(20, 20);
				}
				return layout.value().get().preferredSize(data.value().get().size(), xScale.get(), 
						yScale.get());
			}

			@Override
			protected void paintComponent(Graphics g) {
				
				if (dataInvalid()) {
					return;
				}
				
				// Uses the component's own preferred size so overlays cover exactly the laid-out
				// area.
				Pattern.paintComponent(g, layout.value().get(), 
						Pattern.this.xScale().get(), Pattern.this.yScale().get(), 
						data.value().get(), Pattern.this.detailed.get(), stamp, 
						selection.get(), draggedIndices, this.getPreferredSize(), overlays);
			}
		};
		// Transparent so the layout background and panel show through areas without stamps.
		component.setOpaque(false);
		// Overlay manager is created after the component because it needs it; overlays is final
		// and set once here.
		overlays = new OverlayManager(component, null);

		component.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mousePressed(MouseEvent e) {
				if (dataInvalid()) {
					return;
				}
				int size = data.value().get().size();
				int index = layout.value().get().what(
						e.getPoint(), size, xScale.get(), yScale.get());
				// what() may return an index outside the data, such as -1 for empty space; those
				// presses are ignored.
				modifiers = e.getModifiersEx();
				if (index >=0 && index < data.value().get().size()) {
					//Press
					T item = data.value().get().get(index);
					for (PatternListener<T> listener : listeners) {
						listener.press(index, item);
					}


					// Press both starts the drag range and becomes the shift anchor once released.
					start = index;
					nextSelection = index;
					draggedIndices.add(index);
					
					
					draggedItems.add(data.value().get().get(index));
					
					component.repaint();
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if (dataInvalid()) {
					return;
				}
				int size = data.value().get().size();
				int index = layout.value().get().what(
						e.getPoint(), size, xScale.get(), yScale.get());
				if (index >=0 && index < data.value().get().size()) {
					T item = data.value().get().get(index);
					
				//	Data release
					if ((modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0) {
						//For shift, use all indices between start and current as those released
						layout.value().get().fill(draggedIndices, lastSelection, index, data.value().get().size());
						for(int i : draggedIndices) {
							
							draggedItems.add(data.value().get().get(i));
						}
						
					} else {
						//For no shift, use just current index
						draggedIndices.add(index);
					
						draggedItems.add(item);
						
					}
				}
				// Listeners hear release even when the pointer is over no item, with whatever set
				// the drag built.
				for (PatternListener<T> listener : listeners) {
					listener.release(draggedIndices, draggedItems);
				}
				
				//Selection release
				CCollection<Integer> currentSelection = selection.get();
				// With disconnected selection modifiers a single item toggles, and a range is only
				// ever added.
				if (Views.mouseModifiersDisconnectedSelection(modifiers)) {
					//If control do disconnected selections
					if (draggedIndices.size() == 1) {
						//If only 1 dragged and it is already selected, deselect
						if (currentSelection.containsAll(draggedIndices)) {
							currentSelection.removeAll(draggedIndices);
						} else {
							currentSelection.addAll(draggedIndices);
						}
					} else {
						//If more selected, then just add them
						selection.get().addAll(draggedIndices);
					}
				} else {
					//New selection released
					selection.get().replace(draggedIndices);
				}
				// Caches are cleared only after listeners and selection have used them, ready for
				// the next gesture.
				draggedIndices.clear();
				draggedItems.clear();
				start = -1;
				//If not shift,update lastSelection
				if ((modifiers & MouseEvent.SHIFT_DOWN_MASK) == 0) {
					lastSelection = nextSelection;
				}
				component.repaint();
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				
				if (dataInvalid()) {
					return;
				}
				int size = data.value().get().size();
				int index = layout.value().get().what(
						e.getPoint(), size, xScale.get(), yScale.get());
				if (index >=0 && index < data.value().get().size()) {
					T item = data.value().get().get(index);
					for (PatternListener<T> listener : listeners) {
						listener.click(index, item);
					}
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				for (PatternListener<T> listener : listeners) {
					// Index -1 with null item, offset and area tells listeners the pointer has
					// left every item.
					listener.move(-1, null, null, null);
				}
				component.repaint();
			}
		});
		
		component.addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dataInvalid()) {
					return;
				}
				int size = data.value().get().size();
				int index = layout.value().get().what(
						e.getPoint(), size, xScale.get(), yScale.get());
				if (index >=0 && index < data.value().get().size()) {
					// A drag can begin without a press on an item; the first item reached then
					// becomes the start.
					if (start < 0) {
						//If no start, set the start to current index
						start = index;
					}
					
					//Build selection from start to current index
					draggedItems.clear();
					//If shift, continuation from lastSelection, otherwise start from scratch
					if ((modifiers & MouseEvent.SHIFT_DOWN_MASK) != 0) {
						// Shift drags always run from the anchor, overriding the pressed start.
						start = lastSelection;
					}
					//Use all indices between start and current as those dragged
					layout.value().get().fill(draggedIndices, start, index, data.value().get().size());
					for(int i : draggedIndices) {
						
						draggedItems.add(data.value().get().get(i));
					}
						
					for (PatternListener<T> listener : listeners) {
						listener.drag(draggedIndices, draggedItems);
					}
					component.repaint();
				}
				
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				if (dataInvalid()) {
					return;
				}
				int size = data.value().get().size();
				Layout currentLayout = layout.value().get();
				int index = currentLayout.what(
						e.getPoint(), size, xScale.get(), yScale.get());
				T item = null;
				Vec offset = null;
				Vec area = null;
				if (index >=0 && index < data.value().get().size()) {
					item = data.value().get().get(index);
					
					//Get the offset and area of subcomponent
					Point point = currentLayout.where(index, size, xScale.get(), yScale.get());
					offset = Vecs.xy(point);
					// Width and height are asked for this index, so both constant and variable
					// size layouts report the stamp's real area.
					area = Vecs.xy(currentLayout.width(size, xScale.get(), index), currentLayout.height(size, yScale.get(), index));
				} else {
					//No index found
					index = -1;
				}
				for (PatternListener<T> listener : listeners) {
					listener.move(index, item, offset, area);
				}
				component.repaint();
			}
			
		});
	
		//Add scrollable view
		JPanel northEastPanel = new JPanel(new GridBagLayout());
		northEastPanel.setOpaque(false);
		GridBagConstraints northEastConstraints = new GridBagConstraints();
		// 5 pixel gap on the left and top only, between the scroll edge and the pattern.
		northEastConstraints.insets.left = 5;
		northEastConstraints.insets.top = 5;
		northEastConstraints.insets.right = 0;
		northEastConstraints.insets.bottom = 0;
		northEastPanel.add(component, northEastConstraints);
		
		scroll = new JScrollPane(northEastPanel);
		// Blank corner panel fills the gap left where the scroll bars meet.
		scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER, new JPanel());
		scroll.setPreferredSize(new Dimension(450, 100));
		// Minimum equals preferred, so layouts never shrink the view below 450x100.
		scroll.setMinimumSize(scroll.getPreferredSize());
		
	}

	/**
	 * Large format
	 */
	@Override
	public Format format() {
		return Format.LARGE;
	}

	@Override
	public JComponent getComponent() {
		return scroll;
	}
	
	/**
	 * @return property for if detailed stamps are displayed
	 */
	public Prop<Boolean> detailed() {
		return detailed;
	}
	
	/**
	 * @return x scale of the display
	 */
	public Prop<Integer> xScale() {
		return xScale;
	}
	
	/**
	 * @return y scale of the display
	 */
	public Prop<Integer> yScale() {
		return yScale;
	}
	
	/**
	 * @return raw component without scroll view
	 */
	public JComponent getRawComponent() {
		return component;
	}

	@Override
	public boolean selfNaming() {
		return false;
	}

	@Override
	public void cancel() {
		//No nothing to cancel
	}

	@Override
	public void commit() throws CompletionException {
		//Nothing to commit
		
	}

	@Override
	public boolean isEditing() {
		return false;
	}

	@Override
	public void dispose() {
		//Stop listening to the data
		data.features().removeListener(this);
		detailed.features().removeListener(this);
		selection.features().removeListener(this);
		layout.features().removeListener(this);
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
	}

	@Override
	public void update() {
		// Invalidate then revalidate so the scroll pane picks up a new preferred size from scale
		// or data changes before repainting.
		component.invalidate();
		component.revalidate();
		component.validate();
		component.repaint();
	}

	@Override
	public void change(List<Changeable> source, Map<Changeable, Change> changes) {
		
		//Rebuild selection cache
		if (layout != null && layout.value() != null && layout.value().get() != null) {
			// Any change may bring a new layout, so the dragged set is rebuilt from it; a drag in
			// progress loses its indices.
			draggedIndices = layout.value().get().makeSelectionSet();
		}
		
		//Request an update of the component
		forceUpdate();
	}
	
	public void forceUpdate() {
		// Asks the update manager to call update() later rather than repainting at once.
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}
	
	public void enableTooltips() {
		// The adapter is both listener and overlay, so it is registered in both roles.
		PatternTooltipAdapter<T> adapter = new PatternTooltipAdapter<T>(stamp);
		addEditor(adapter, adapter);
	}
	
	public JComponent withRightComponent(JPanel right) {
		// 5 pixel horizontal gap between the scrolling pattern and the right panel.
		JPanel toReturn = new JPanel(new BorderLayout(5,0));
		toReturn.add(getComponent(), BorderLayout.CENTER);
		toReturn.add(right, BorderLayout.EAST);
		return toReturn;
	}

}
