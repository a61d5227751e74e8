package com.norratro.gutter;

import com.norratro.pattern.PatternRenderer;
import com.norratro.pattern.StampType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.List;
import java.util.Map;

import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.RowSorter;
import javax.swing.event.ChangeEvent;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.plaf.ScrollBarUI;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

/**
 * A JView that works as sort of a gutter to a given list, which can be tied to
 * a vertical {@link JScrollPane}
 * 
 * @param <T>
 *            the type of object in the collection
 */
public class ScrollingItemTracker<T> implements JView, ChangeListener,
		RowSorterListener {

	/**
	 * Transparent overlay for the visible area
	 */
	private static final Color visibleOverlay = new Color(0, 0, 0, 150);

	/**
	 * Transparent overlay for the top of the visible area
	 */
	private static final Color visibleOverlayX = new Color(0, 0, 0, 80);

	/**
	 * The stamp to use
	 */
	private final PatternRenderer<T> stamp;

	/**
	 * The tracked collection
	 */
	private final Reference<CList<T>> items;

	/**
	 * The tracked selection
	 */
	private final Prop<? extends CCollection<Integer>> selection;

	/**
	 * The JScrollPane
	 */
	private final JScrollPane scroll;

	/**
	 * The component to display the gutter view
	 */
	private final JComponent component;

	/**
	 * The scroll bar UI
	 */
	private GutterScrollBarUI barUI;

	/**
	 * The row sorter, if table rows
	 */
	private final RowSorter<?> sorter;

	/**
	 * Creates
	 * 
	 * @param stamp
	 *            the stamp to use on the gutter
	 * @param items
	 *            the tracked list of items (should have a tangible, accessible
	 *            order)
	 * @param selection
	 *            the tracked selection
	 * @param scroll
	 *            the tracked vertical scroll pane
	 */
	public ScrollingItemTracker(PatternRenderer<T> stamp, Reference<CList<T>> items,
			Prop<? extends CCollection<Integer>> selection, JScrollPane scroll) {
		this(stamp, items, selection, scroll, null);
	}

	/**
	 * Creates that is associated with a table with a {@link RowSorter}
	 * 
	 * @param stamp
	 *            the stamp to use on the gutter
	 * @param items
	 *            the tracked list of items (should have a tangible, accessible
	 *            order)
	 * @param selection
	 *            the tracked selection
	 * @param scroll
	 *            the tracked vertical scroll pane
	 * @param sorter
	 *            the row sorter to listen to
	 */
	public ScrollingItemTracker(PatternRenderer<T> stamp, Reference<CList<T>> items,
			Prop<? extends CCollection<Integer>> selection, JScrollPane scroll,
			RowSorter<?> sorter) {
		this.stamp = stamp;
		this.items = items;
		this.selection = selection;
		this.scroll = scroll;
		this.sorter = sorter;

		if (sorter != null) {
			sorter.addRowSorterListener(this);
		}

		// Get the current ScrollBarUI from the scroll pane
		ScrollBarUI old = scroll.getVerticalScrollBar().getUI();
		// The custom UI is installed on the real vertical bar so that its track geometry is
		// computed.
		barUI = new GutterScrollBarUI(old);

		// Set our custom scrollbar UI (which is just used for getting the dimensions)
		barUI.installUI(scroll.getVerticalScrollBar());

		// Listen for scrolling
		scroll.getVerticalScrollBar().getModel()
				.addChangeListener(new javax.swing.event.ChangeListener() {
					@Override
					public void stateChanged(ChangeEvent e) {
						requestUpdate();
					}
				});

		// Make a new view
		component = new GutterComponent();

		// Allow clicking to move the view
		component.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				int top = gutterTop();
				int h = gutterHeight();

				// Only clicks inside the gutter band move the view.
				if (e.getY() >= top && e.getY() < top + h) {
					// It is within the range
					double p = ((double) (e.getY() - top)) / h;

					BoundedRangeModel model = scroll.getVerticalScrollBar()
							.getModel();
					int min = model.getMinimum();
					int max = model.getMaximum();
					int range = max - min;

					// Centres the viewport on the clicked point. Example: p = 0.5, range = 1000,
					// min = 0, extent = 200 gives value 400.
					model.setValue((int) (p * range) + min - model.getExtent()
							/ 2);
				}

			}
		});

		// Register for updates
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);

		// Listen for changes
		items.features().addListener(this);
		selection.features().addListener(this);
	}

	/**
	 * Creates with basic stamp
	 * 
	 * @param items
	 *            the tracked list of items (should have a tangible, accessible
	 *            order)
	 * @param selection
	 *            the tracked selection
	 * @param scroll
	 *            the tracked vertical scroll pane
	 */
	public ScrollingItemTracker(Reference<CList<T>> items,
			Prop<? extends CCollection<Integer>> selection, JScrollPane scroll) {
		this(new BasicStamp<T>(), items, selection, scroll, null);
	}

	/**
	 * Creates with basic stamp that is associated with a table with a
	 * {@link RowSorter}
	 * 
	 * @param items
	 *            the tracked list of items (should have a tangible, accessible
	 *            order)
	 * @param selection
	 *            the tracked selection
	 * @param scroll
	 *            the tracked vertical scroll pane
	 * @param sorter
	 *            the row sorter to listen to
	 */
	public ScrollingItemTracker(Reference<CList<T>> items,
			Prop<? extends CCollection<Integer>> selection, JScrollPane scroll,
			RowSorter<?> sorter) {
		this(new BasicStamp<T>(), items, selection, scroll, sorter);
	}

	/**
	 * Request a repaint
	 */
	private void requestUpdate() {
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	/**
	 * @return the height the gutter should cover on the screen
	 */
	private int gutterHeight() {
		// Height subtracts four times the track's y offset, to match the 2-times offset used at
		// the top plus the same at the bottom. If this changes, change gutterTop as well.
		int h = scroll.getViewportBorderBounds().height - 4 * barUI.trackBounds().y;
		return h;
	}

	/**
	 * @return the top of the gutter on the screen
	 */
	private int gutterTop() {
		// The gutter starts below the viewport top by twice the track's y offset, lining up with
		// the scroll bar arrows.
		return scroll.getViewportBorderBounds().y + 2 * barUI.trackBounds().y;
	}

	/**
	 * View to display the gutter
	 */
	class GutterComponent extends JComponent {
		@Override
		public Dimension getPreferredSize() {
			int w = 16;
			int h = scroll.getPreferredSize().height;
			return new Dimension(w, h);
		}

		@Override
		protected void paintComponent(Graphics g) {
			int top = gutterTop();
			int h = gutterHeight();

			// Get the vertical viewport range
			Rectangle rect = scroll.getViewport().getViewRect();
			Dimension total = scroll.getViewport().getViewSize();

			double t = rect.getMinY();

			double tot = total.getHeight();

			double st = t / tot;

			double vh = rect.getHeight();

			double sh = vh / tot;

			Graphics2D g2 = (Graphics2D) g;

			// A null or empty list draws nothing, not even the viewport overlay, which also avoids
			// dividing by zero rows.
			if (items.value() == null || items.value().get() == null
					|| items.value().get().size() == 0) {
				return;
			}

			// Get the number of rows to display
			int numRows = items.value().get().size();

			if (sorter != null) {
				// With a sorter the gutter shows the visible (filtered) rows in view order.
				numRows = sorter.getViewRowCount();
			}

			// Set the width to fill the area
			int w = getWidth() - 1;

			// Get the individual row height
			float rowH = (float) h / numRows;
			// Row height is fractional; 1 is added so rounding leaves no gaps. Example: h = 300
			// with 7 rows gives rowH about 42.9 and rowSize height 43.
			Dimension rowSize = new Dimension(w, (int) (rowH + 1));

			// Keep a copy of the current transform
			AffineTransform orig = (AffineTransform) g2.getTransform().clone();

			// Paint each to fit the dimensions and offset
			for (int row = 0; row < numRows; row++) {

				// Selection and items are indexed by model row, so a view row must be converted
				// before looking either up.
				int modelRow = row;

				if (sorter != null) {
					// Convert the row index to the model ID
					modelRow = sorter.convertRowIndexToModel(row);
				}

				// Rows are placed from the fractional height so the last row ends near top + h.
				g2.translate(0, top + (int) (rowH * row));
				stamp.stamp(g2, false, selection.get().contains(modelRow),
						items.value().get().get(modelRow), rowSize,
						StampType.Basic);

				// Reset
				g2.setTransform(orig);

			}

			// Draw an overlay to show the visible effective viewport
			((Graphics2D) g).setPaint(new GradientPaint(0,
					(top + (int) (st * h)), visibleOverlayX, 0, (top + (int) (st
					* h) + (int) (sh * h / 2.0)), visibleOverlay, true));
			g.fillRect(0, (top + (int) (st * h)), getWidth() - 1, (int) (sh * h));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Format format() {
		return Format.LARGE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JComponent getComponent() {
		return component;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean selfNaming() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void commit() throws CompletionException {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEditing() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {

		// Stop listening to changes
		items.features().removeListener(this);
		selection.features().removeListener(this);

		// Deregister from updates
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);

		if (sorter != null) {
			sorter.removeRowSorterListener(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update() {
		// Only repaints; size and layout come from getPreferredSize.
		component.repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void sorterChanged(RowSorterEvent e) {
		requestUpdate();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void change(List<Changeable> changeables, Map<Changeable, Change> changes) {
		requestUpdate();
	}
}
