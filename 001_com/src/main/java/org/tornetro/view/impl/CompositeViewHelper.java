package org.tornetro.view.impl;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.view.CompletionException;
import org.tornetro.view.View;

/**
 * Passes the {@link View} operations on to a list of children. Children that
 * are not {@link View}s are only kept alive (e.g. props that the views rely
 * on).
 */
public class CompositeViewHelper {

	/** Children, held strongly */
	private final List<Object> children;

	/**
	 * @param children the children: views, and any objects to keep alive with them
	 */
	public CompositeViewHelper(List<?> children) {
		// Copied, so the children are fixed at construction.
		this.children = new ArrayList<Object>(children);
	}

	/** Cancel every child view */
	public void cancel() {
		for (Object o : children) {
			if (o instanceof View) {
				((View) o).cancel();
			}
		}
	}

	/**
	 * Commit every child view; all are tried, and the first failure is then
	 * thrown
	 * 
	 * @throws CompletionException if a child cannot commit
	 */
	public void commit() throws CompletionException {
		// One failure does not stop the rest: every view still writes, and failures after the
		// first are dropped.
		CompletionException failure = null;
		for (Object o : children) {
			if (o instanceof View) {
				try {
					((View) o).commit();
				} catch (CompletionException e) {
					if (failure == null) {
						failure = e;
					}
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/** Dispose every child view */
	public void dispose() {
		// Children that are not Views are skipped.
		for (Object o : children) {
			if (o instanceof View) {
				((View) o).dispose();
			}
		}
	}

	/**
	 * @return true if any child view is editing
	 */
	public boolean isEditing() {
		for (Object o : children) {
			// Stops at the first editing view.
			if (o instanceof View && ((View) o).isEditing()) {
				return true;
			}
		}
		return false;
	}

	/** Update every child view */
	public void update() {
		for (Object o : children) {
			if (o instanceof View) {
				((View) o).update();
			}
		}
	}
}
