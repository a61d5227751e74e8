package org.tornetro.ui.impl;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.ui.IconAndHTMLRenderer;

/**
 * Table cell renderer showing each value through an {@link IconAndHTMLRenderer}, as its icon
 * beside its (possibly HTML) text; text holding tags but not starting with "&lt;html&gt;" is
 * made HTML. Values the renderer cannot render show their plain text.
 */
public class IconAndHTMLCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final IconAndHTMLRenderer renderer;
	private final IconAndHTMLRenderer selectedRenderer;
	private final boolean toolTips;
	private final boolean showIcon;
	private final Color background;

	/**
	 * Opaque renderer, leading alignment, no tool tips
	 * @param renderer renderer for the values
	 */
	public IconAndHTMLCellRenderer(IconAndHTMLRenderer renderer)
	{
		this(renderer, false);
	}

	/**
	 * Opaque renderer, leading alignment
	 * @param renderer renderer for the values
	 * @param toolTips whether each cell has its text as tool tip, for cells too narrow to show it
	 */
	public IconAndHTMLCellRenderer(IconAndHTMLRenderer renderer, boolean toolTips)
	{
		// A null background means unselected cells take the table's background.
		this(renderer, SwingConstants.LEADING, toolTips, true, true, null);
	}

	/**
	 * Opaque renderer, leading alignment, no tool tips, with a renderer of its own for selected
	 * cells (for example with colours that show on the selection background)
	 * @param renderer renderer for the values of unselected cells
	 * @param selectedRenderer renderer for the values of selected cells
	 */
	public IconAndHTMLCellRenderer(IconAndHTMLRenderer renderer, IconAndHTMLRenderer selectedRenderer)
	{
		this(renderer, selectedRenderer, SwingConstants.LEADING, false, true, true, null);
	}

	/**
	 * @param renderer renderer for the values
	 * @param horizontalAlignment alignment of icon and text, a {@link SwingConstants} value
	 * @param toolTips whether each cell has its text as tool tip
	 * @param showIcon whether the icons are shown
	 * @param opaque whether the background is painted
	 * @param background background of unselected cells, or null for the table's
	 */
	public IconAndHTMLCellRenderer(IconAndHTMLRenderer renderer, int horizontalAlignment,
			boolean toolTips, boolean showIcon, boolean opaque, Color background)
	{
		this(renderer, renderer, horizontalAlignment, toolTips, showIcon, opaque, background);
	}

	private IconAndHTMLCellRenderer(IconAndHTMLRenderer renderer, IconAndHTMLRenderer selectedRenderer,
			int horizontalAlignment, boolean toolTips, boolean showIcon, boolean opaque, Color background)
	{
		this.renderer = renderer;
		this.selectedRenderer = selectedRenderer;
		this.toolTips = toolTips;
		this.showIcon = showIcon;
		this.background = background;
		setHorizontalAlignment(horizontalAlignment);
		setOpaque(opaque);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Sets the colours, font and border, then the value below replaces the text
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// Selected cells keep the selection colour set by the call above.
		if (!isSelected && background != null)
		{
			setBackground(background);
		}
		// The same component renders every cell, so each field below is set on every call to drop
		// the previous cell's values.
		IconAndHTMLRenderer r = isSelected ? selectedRenderer : renderer;
		if (r.canRender(value))
		{
			String html = r.getHTML(value);
			// Only text holding a tag is wrapped, so plain text stays plain; for example
			// "a<b>c</b>" becomes "<html>a<b>c</b></html>".
			if (html != null && html.indexOf('<') >= 0 && !html.startsWith("<html>"))
			{
				html = "<html>" + html + "</html>";
			}
			setText(html);
			// The icon is cleared when hidden so that the previous cell's icon does not stay.
			setIcon(showIcon ? r.getIcon(value) : null);
		}
		else
		{
			// For values the renderer rejects; null shows as empty text.
			setText(value == null ? "" : value.toString());
			setIcon(null);
		}
		// Empty or null text gives no tool tip rather than an empty one.
		setToolTipText(toolTips && getText() != null && getText().length() > 0 ? getText() : null);
		return this;
	}
}
