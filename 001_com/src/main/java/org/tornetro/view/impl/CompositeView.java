package org.tornetro.view.impl;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.List;

import javax.swing.JComponent;

import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

/**
 * A {@link JView} made of a component that the caller has laid out, and the
 * child views (and other objects to keep alive) shown in it. The
 * {@link org.tornetro.view.View} operations pass to every child view.
 * 
 * @param <T> type the view is about (for the caller's reference only)
 */
public class CompositeView<T> implements JView {

	private final CompositeViewHelper helper;

	private final JComponent component;

	/**
	 * @param children child views, and any objects to keep alive with them
	 * @param component component showing the children
	 * @param trackShowing if true, the children are updated each time the
	 *            component is shown again
	 */
	public CompositeView(List<?> children, JComponent component, boolean trackShowing) {
		// The helper copies the list; later changes to the caller's list are not seen.
		this.helper = new CompositeViewHelper(children);
		this.component = component;
		if (trackShowing) {
			component.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					// SHOWING_CHANGED fires on hiding as well; only becoming visible triggers an
					// update of the children.
					if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && CompositeView.this.component.isShowing()) {
						update();
					}
				}
			});
		}
	}

	@Override
	public JComponent getComponent() {
		return component;
	}

	@Override
	public boolean selfNaming() {
		return false;
	}

	@Override
	public Format format() {
		return Format.LARGE;
	}

	@Override
	public void cancel() {
		helper.cancel();
	}

	@Override
	public void commit() throws CompletionException {
		helper.commit();
	}

	@Override
	public boolean isEditing() {
		return helper.isEditing();
	}

	@Override
	public void update() {
		helper.update();
	}

	@Override
	public void dispose() {
		// Only the child views are disposed; the component is left to the caller.
		helper.dispose();
	}
}
