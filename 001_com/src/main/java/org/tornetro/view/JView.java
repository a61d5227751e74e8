package org.tornetro.view;

import javax.swing.JComponent;

/**
 * A {@link View} displayed by a Swing component.
 */
public interface JView extends View {

	/**
	 * How a view uses the space it is given
	 */
	public enum Format {
		/** The view fits on a single line, e.g. beside a label */
		SINGLE_LINE,
		/** The view needs a larger area of its own */
		LARGE
	}

	/**
	 * @return the component displaying the view
	 */
	public JComponent getComponent();

	/**
	 * @return true if the component displays its own name or title, so that
	 *         containers need not add a label for it
	 */
	public boolean selfNaming();

	/**
	 * @return how the view uses the space it is given
	 */
	public Format format();
}
