package org.tornetro.util;

import java.awt.Rectangle;

import javax.swing.JComponent;

/**
 * Places a component on the divider of a split pane using a {@link ModifiedBasicSplitPaneUI}
 */
public interface ComponentLocator
{
	/**
	 * Set the bounds of the component
	 * 
	 * @param comp component to place
	 * @param dims bounds of the divider, in the divider's own coordinates
	 */
	public void locateComponent(JComponent comp, Rectangle dims);
}
