package org.tornetro.view.impl;

import javax.swing.JComponent;

import org.tornetro.properties.Prop;

/**
 * Shows a component only while a Boolean {@link Prop} holds a given value.
 */
public class HidingView extends ChangeableView {

	private final Prop<Boolean> condition;

	private final boolean showWhen;

	private final JComponent component;

	/**
	 * @param condition the condition
	 * @param showWhen the value of the condition for which the component is
	 *            shown; it is hidden for any other value (including null)
	 * @param component the component
	 */
	public HidingView(Prop<Boolean> condition, boolean showWhen, JComponent component) {
		this.condition = condition;
		this.showWhen = showWhen;
		this.component = component;
		follow(condition);
	}

	@Override
	public void update() {
		// Comparing the boxed showWhen with the condition treats a null condition as a mismatch,
		// so null always hides the component.
		boolean visible = Boolean.valueOf(showWhen).equals(condition.get());
		// The component is only touched when its visibility actually changes, which avoids
		// needless relayout.
		if (component.isVisible() != visible) {
			component.setVisible(visible);
			// Revalidating lets the container take or give up the component's space.
			component.revalidate();
		}
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public Format format() {
		return Format.LARGE;
	}
}
