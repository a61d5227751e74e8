package com.norratro.fso.opticalcalibration.view;

import com.norratro.fso.mask.RegionMask;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.tornetro.collection.CCollection;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;
import org.tornetro.view.update.UpdateManager;

/**
 * {@link JView} for displaying an image and a mask.
 */
public class ImageAndMaskView implements JView, ChangeListener {

	/** The panel to display the image and mask in */
	private final JPanel panel = new DisplayPanel();

	/** Update manager to perform GUI updates */
	private final UpdateManager updateManager;

	/** Reference to the image */
	private final Prop<BufferedImage> image;

	/** Reference to the mask */
	private final Prop<RegionMask> mask;

	/**
	 * Scaling factor to apply when displaying
	 */
	private final Prop<Double> scale;

	/**
	 * The indices of the currently selected emissions (relative to the
	 * {@link RegionMask#emissionPositions()})
	 */
	private final Prop<? extends CCollection<Integer>> selectedEmissions;

	/** Mouse input listeners for the view */
	private final List<ImageAndMaskViewListener> listeners = new LinkedList<ImageAndMaskViewListener>();

	/** Whether to show the indices on the image */
	private final boolean showIndices;

	/**
	 * @param image
	 *            reference to the {@link BufferedImage} to display
	 * @param mask
	 *            reference to the {@link RegionMask} to display
	 * @param scale
	 *            scale to display at
	 * @param selectedEmissions
	 *            the currently selected emissions
	 */
	public ImageAndMaskView(Prop<BufferedImage> image, Prop<RegionMask> mask,
			Prop<Double> scale,
			Prop<? extends CCollection<Integer>> selectedEmissions) {
		// By default the region indices are drawn next to each rectangle.
		this(image, mask, scale, selectedEmissions, true);
	}

	/**
	 * @param image
	 *            reference to the {@link BufferedImage} to display
	 * @param mask
	 *            reference to the {@link RegionMask} to display
	 * @param scale
	 *            scale to display at
	 * @param selectedEmissions
	 *            the currently selected emissions
	 * @param showIndices
	 *            whether to show the indices of the image
	 */
	public ImageAndMaskView(Prop<BufferedImage> image, Prop<RegionMask> mask,
			Prop<Double> scale,
			Prop<? extends CCollection<Integer>> selectedEmissions,
			boolean showIndices) {

		this.showIndices = showIndices;

		this.image = image;
		this.mask = mask;
		this.scale = scale;

		this.selectedEmissions = selectedEmissions;

		// Register for update requests
		updateManager = Props.getPropSystem().getUpdateManager();
		updateManager.registerUpdatable(this);

		// Listen for changes
		image.features().addListener(this);
		mask.features().addListener(this);
		scale.features().addListener(this);
		// selectedEmissions may be null; listener add and remove, and drawing, all check for it,
		// and a null set means nothing is selected.
		if (selectedEmissions != null) {

			selectedEmissions.features().addListener(this);
		}

		// Request initial update
		update();

		panel.addMouseListener(new MouseAdapter() {

			/**
			 * Notifies of mouse event
			 * 
			 * {@inheritDoc}
			 */
			@Override
			public void mousePressed(MouseEvent e) {

				// Send the position of the event scaled based on the scaling
				// factor, so that the events are in terms of the image or mask
				// as unscaled

				// Get the position
				Point p = e.getPoint();

				double x = p.getX();
				double y = p.getY();

				int button = e.getButton();

				// Scale
				double scaleVal = scale.get();
				// Dividing by the scale maps panel pixels back to image pixels. Example: at scale
				// 2.0 a click at (100, 50) is sent as (50, 25).
				Vec pos = Vecs.xy(x / scaleVal, y / scaleVal);

				// Send
				fireMouseEvent(pos, button);

			}

		});

	}

	/**
	 * Send a mouse event to the listeners
	 * 
	 * @param pos
	 *            The position on the display panel, scaled to the actual image
	 *            size
	 * @param mouseButton
	 *            the mouse button that was pressed
	 */
	private void fireMouseEvent(Vec pos, int mouseButton) {
		for (ImageAndMaskViewListener l : listeners) {
			l.mouseEvent(pos, mouseButton);
		}
	}

	/**
	 * Add an input listener
	 * 
	 * @param l
	 *            the new listener
	 */
	public void addListener(ImageAndMaskViewListener l) {
		listeners.add(l);
	}

	/**
	 * Remove an input listener
	 * 
	 * @param l
	 *            the listener to remove
	 */
	public void removeListener(ImageAndMaskViewListener l) {
		listeners.remove(l);
	}

	/** {@inheritDoc} */
	@Override
	public void change(List<Changeable> changeables,
			Map<Changeable, Change> changes) {
		// Repaints are not done here; the request goes through the update manager, which later
		// calls update.
		updateManager.updateRequiredBy(this);
	}

	/** {@inheritDoc} */
	@Override
	public Format format() {
		return Format.LARGE;
	}

	/** {@inheritDoc} */
	@Override
	public JComponent getComponent() {
		return panel;
	}

	/** {@inheritDoc} */
	@Override
	public boolean selfNaming() {
		// does not name itself
		return false;
	}

	/**
	 * Does nothing
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {
	}

	/**
	 * Does nothing
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void commit() throws CompletionException {
	}

	/** {@inheritDoc} */
	@Override
	public boolean isEditing() {
		// does not edit
		return false;
	}

	/** {@inheritDoc} */
	@Override
	public void dispose() {
		// Unregister
		updateManager.deregisterUpdatable(this);
		image.features().removeListener(this);
		mask.features().removeListener(this);
		scale.features().removeListener(this);
		// Removes exactly the listeners the constructor added, so the same null check applies.
		if (selectedEmissions != null) {
			selectedEmissions.features().removeListener(this);
		}
	}

	/**
	 * panel where the image and mask are actually drawn
	 */
	private class DisplayPanel extends JPanel {

		/**
		 * Creates
		 */
		private DisplayPanel() {
			super();

			// Use a larger font
			font = new JLabel().getFont();
			font = new Font(font.getName(), font.getStyle(), 16);

		}

		/** The font in use */
		private Font font;

		/** Repaints on update */
		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			RegionMask mask_ = mask.get();
			BufferedImage image_ = image.get();

			// Either the image or the mask can be drawn alone; painting stops only when both are
			// missing.
			if (mask_ == null && image_ == null) {
				// Nothing to render
				return;
			}

			// Get the scale transform
			Graphics2D graphics = (Graphics2D) g;

			// Save the original transform
			AffineTransform originalTransform = graphics.getTransform();
			Font originalFont = graphics.getFont();
			Paint originalPaint = graphics.getPaint();

			graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			// Apply the scale
			double scale_ = scale.get();
			// The scale is applied on top of the existing transform so the image and regions are
			// drawn in image coordinates.
			AffineTransform st = graphics.getTransform();
			st.scale(scale_, scale_);
			graphics.setTransform(st);

			if (image_ != null) {

				graphics.drawImage(image_, 0, 0, null);
			}

			if (mask_ != null) {

				// Get data from mask
				int regionheight = mask_.channels().get();
				int regionwidth = mask_.width().get();

				// Copies the positions so drawing works on a fixed snapshot of the list.
				List<Vec> regions = new ArrayList<Vec>(mask_
						.emissionPositions().get());

				// Draw white rectangles for region
				graphics.setColor(new Color(1, 1, 1, 0.4f));

				// Use a larger font
				graphics.setFont(font);

				// The empty prefix means only the number is drawn; a missing selection becomes an
				// empty set so nothing is filled.
				drawRegions(graphics, regionheight, regionwidth, regions, "",
						selectedEmissions != null ? selectedEmissions.get()
								: new HashSet<Integer>());

			}

			// Return to the original 1X transform
			graphics.setFont(originalFont);
			graphics.setTransform(originalTransform);
			graphics.setPaint(originalPaint);

		}

		/**
		 * Draws the rectangles on the image
		 * 
		 * @param graphics
		 *            2D graphics
		 * @param h
		 *            heights of rectangles
		 * @param w
		 *            widths of rectangles
		 * @param rects
		 *            rectangle positions
		 * @param prefix
		 *            the string prefix (which comes before the index number)
		 * @param selected
		 *            the indices of the selected rectangles, relative to the
		 *            given list
		 */
		private void drawRegions(Graphics2D graphics, int h, int w,
				List<Vec> rects, String prefix, Collection<Integer> selected) {
			int index = 0;
			for (Vec r : rects) {

				int posx = (int) r.x();
				int posy = (int) r.y();

				// Index values are positions in rects, matching the indices held by
				// selectedEmissions.
				if (selected.contains(index)) {
					// Draw the selection and make it filled
					graphics.fillRect(posx, posy, w, h);

				} else {
					// draw just the outline
					graphics.drawRect(posx, posy, w, h);
				}

				if (showIndices) {
					// draw the index
					graphics.drawString(prefix + index, posx, posy - 3);
				}

				index++;
			}
		}
	}

	/** Updates */
	@Override
	public void update() {
		// Get the scale
		Double scaleVal = scale.get();
		// With no scale yet the view keeps its previous size and is not repainted.
		if (scaleVal == null) {
			return;
		}

		// Resize the panel to fit the image at the required scale
		if (image.get() == null) {
			// Without an image the panel asks for a fixed 100x100 placeholder size.
			panel.setPreferredSize(new Dimension(100, 100));
		} else {
			// Example: a 640x480 image at scale 0.5 asks for 320x240.
			panel.setPreferredSize(new Dimension(
					(int) (image.get().getWidth() * scaleVal), (int) (image
							.get().getHeight() * scaleVal)));
		}
		panel.revalidate();

		panel.repaint();
	}
}
