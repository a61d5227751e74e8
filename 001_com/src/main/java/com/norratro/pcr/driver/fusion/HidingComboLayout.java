/*
 * Lays out at most two children: a north one at its preferred height and a center one filling the
 * rest, stacked from the top inset at the same width. Either child may be absent, and the
 * preferred size then covers only the one present.
 */
package com.norratro.pcr.driver.fusion;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

class HidingComboLayout implements LayoutManager {

	Component north;
	Component center;

	/**
	 * Fixed height that the center child adds to the preferred and minimum size, whatever it
	 * prefers itself.
	 */
	int centerPreferredHeight = 100;

	public void addLayoutComponent(String name, Component comp) {
		if ("North".equals(name)) {
			this.north = comp;
		} else if ("Center".equals(name)) {
			this.center = comp;
		} else {
			// Only the "North" and "Center" constraints are accepted; any other name, null
			// included, throws.
			throw new IllegalArgumentException("HidingComboLayout does not support \"" + name + "\"");
		}
	}

	public void removeLayoutComponent(Component comp) {
		if (this.north == comp)
			this.north = null;
		if (this.center == comp)
			this.center = null;
	}

	public Dimension preferredLayoutSize(Container parent) {
		if (north == null && center == null) {
			return new Dimension(0, 0);
		}

		if (north == null) {
			return new Dimension(center.getPreferredSize().width, centerPreferredHeight);
		}
		if (center == null) {
			return north.getPreferredSize();
		}

		return new Dimension(Math.max(north.getPreferredSize().width, center.getPreferredSize().width),
				north.getPreferredSize().height + centerPreferredHeight);

	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public void layoutContainer(Container parent) {

		int width = preferredLayoutSize(parent).width;
		int maxWidth = parent.getWidth() - parent.getInsets().left - parent.getInsets().right;
		if(parent.getWidth() > maxWidth) {
			width = maxWidth;
		}
		

		int top = parent.getInsets().top;

		if (north != null) {
			int height = north.getPreferredSize().height;

			north.setBounds(parent.getInsets().left, top, width, height);
			top += height;
		}
		// The center height is what remains between the bottom of the north child, or the top
		// inset, and the bottom inset.
		if (center != null) {
			center.setBounds(parent.getInsets().left, top, width,
					parent.getHeight() - parent.getInsets().bottom - top);
		}
	}
}
