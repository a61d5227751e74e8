package org.tornetro.util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.tornetro.view.JView;

/**
 * Helpers for laying out views: titled groups, split panes and dialogs
 */
public class ViewUtils
{
	/** Gap, in pixels, around the content of a group and around an outer pane */
	private static final int GAP = 5;

	/** Height, in pixels, of the icons shown beside two lines of text */
	private static final int ICON_HEIGHT = 32;

	private ViewUtils()
	{
	}

	/**
	 * @param title title of the group
	 * @param component content
	 * @return panel holding the content under a titled border
	 */
	public static JPanel groupPane(String title, JComponent component)
	{
		// Uses the standard gap of GAP pixels.
		return groupPane(title, component, GAP);
	}

	/**
	 * @param title title of the group
	 * @param component content
	 * @param gap gap in pixels between the border and the content
	 * @return panel holding the content under a titled border
	 */
	public static JPanel groupPane(String title, JComponent component, int gap)
	{
		JPanel panel = new JPanel(new BorderLayout());
		// The titled border is outside and the empty gap inside, so the gap lies between the title
		// line and the content.
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
				BorderFactory.createEmptyBorder(gap, gap, gap, gap)));
		panel.add(component, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Give a component the empty border of an outermost pane
	 * 
	 * @param component component
	 */
	public static void outerise(JComponent component)
	{
		component.setBorder(BorderFactory.createEmptyBorder(GAP, GAP, GAP, GAP));
	}

	/**
	 * @param component component
	 * @param background background of the panel, or null for the default
	 * @return panel showing the component centred horizontally
	 */
	public static JPanel centeredOnPanel(JComponent component, Color background)
	{
		// FlowLayout keeps the component at its preferred size instead of stretching it to the
		// panel.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		if (background != null) panel.setBackground(background);
		panel.add(component);
		return panel;
	}

	/**
	 * @return height of a table row showing an icon beside two lines of text
	 */
	public static int iconAndTwoLinesRowHeight()
	{
		JLabel label = new JLabel();
		// Two lines of the default label font.
		int lines = 2 * label.getFontMetrics(label.getFont()).getHeight();
		// For example a font height of 16 gives max(32, 32) + 4 = 36: two pixels of padding above
		// and below.
		return Math.max(ICON_HEIGHT, lines) + 2 * 2;
	}

	/**
	 * @param top upper pane
	 * @param bottom lower pane
	 * @param split true to let the user move the divider
	 * @param weight share of extra space given to the upper pane
	 * @return split pane of the two
	 */
	public static JSplitPane make2Panes(JComponent top, JComponent bottom, boolean split, double weight)
	{
		return splitPane(JSplitPane.VERTICAL_SPLIT, top, bottom, split, weight);
	}

	/**
	 * @param top upper pane
	 * @param bottom lower pane
	 * @param split true to let the user move the divider
	 * @param weight share of extra space given to the upper pane
	 * @param topMinHeight minimum height of the upper pane
	 * @param bottomMinHeight minimum height of the lower pane
	 * @return split pane of the two
	 */
	public static JSplitPane make2Panes(JComponent top, JComponent bottom, boolean split, double weight,
			int topMinHeight, int bottomMinHeight)
	{
		// Only the minimum height changes; the current minimum width is kept. The split pane
		// honours these when the divider moves.
		top.setMinimumSize(new Dimension(top.getMinimumSize().width, topMinHeight));
		bottom.setMinimumSize(new Dimension(bottom.getMinimumSize().width, bottomMinHeight));
		return make2Panes(top, bottom, split, weight);
	}

	/**
	 * @param left upper left pane
	 * @param right upper right pane
	 * @param bottom lower pane
	 * @param split true to let the user move the dividers
	 * @return split pane of the three
	 */
	public static JSplitPane make3Panes(JComponent left, JComponent right, JComponent bottom, boolean split)
	{
		// Extra space is shared evenly both ways.
		return make3Panes(left, right, bottom, split, 0.5, 0.5);
	}

	/**
	 * @param left upper left pane
	 * @param right upper right pane
	 * @param bottom lower pane
	 * @param split true to let the user move the dividers
	 * @param leftWeight share of extra width given to the left pane
	 * @param topWeight share of extra height given to the upper panes
	 * @return split pane with the left and right panes side by side above the lower pane
	 */
	public static JSplitPane make3Panes(JComponent left, JComponent right, JComponent bottom, boolean split,
			double leftWeight, double topWeight)
	{
		// The left and right panes share a horizontal split, which becomes the upper half of a
		// vertical split.
		JSplitPane top = splitPane(JSplitPane.HORIZONTAL_SPLIT, left, right, split, leftWeight);
		return splitPane(JSplitPane.VERTICAL_SPLIT, top, bottom, split, topWeight);
	}

	private static JSplitPane splitPane(int orientation, JComponent a, JComponent b, boolean split,
			double weight)
	{
		// Continuous layout: the panes are laid out again while the divider is dragged.
		JSplitPane pane = new JSplitPane(orientation, true, a, b);
		// Weight runs from 0 to 1. For example 1 gives all extra space to the first pane, and 0.5
		// shares it evenly.
		pane.setResizeWeight(weight);
		// No border of its own, so nested split panes do not draw doubled borders.
		pane.setBorder(null);
		if (!split)
		{
			// Disabled so the divider cannot be dragged. It shrinks to GAP pixels and serves as a
			// plain gap.
			pane.setEnabled(false);
			pane.setDividerSize(GAP);
		}
		return pane;
	}

	/**
	 * @param view view to show
	 * @param title title of the dialog
	 * @param icon icon of the dialog, or null
	 * @param size size of the dialog
	 * @return modal dialog showing the view, hidden (not disposed) when closed
	 */
	public static JDialog modalDialogFromView(JView view, String title, Image icon, Dimension size)
	{
		// The cast picks the Dialog constructor; the dialog has no owner and is modal.
		JDialog dialog = new JDialog((Dialog) null, title, true);
		// Hidden rather than disposed on close, so it can be shown again. Disposing it is left to
		// the caller.
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		if (icon != null) dialog.setIconImage(icon);
		dialog.getContentPane().add(view.getComponent(), BorderLayout.CENTER);
		dialog.setSize(size);
		// Centred on the screen. This comes after setSize so the centring uses the final size.
		dialog.setLocationRelativeTo(null);
		return dialog;
	}
}
