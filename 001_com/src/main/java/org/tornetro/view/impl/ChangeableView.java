package org.tornetro.view.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.view.CompletionException;
import org.tornetro.view.JView;

/**
 * Base of the views that show some {@link Changeable}s: a change of any of
 * them asks the update manager for an {@link #update()} on the Swing thread.
 * Subclasses call {@link #follow(Changeable...)} once their component exists.
 */
public abstract class ChangeableView implements JView, ChangeListener {

	private final List<Changeable> followed = new ArrayList<Changeable>();

	/**
	 * Start following changeables (null ones are skipped), and show their
	 * state
	 * 
	 * @param changeables the changeables shown
	 */
	protected void follow(Changeable... changeables) {
		// Fields used by update() must be set before this call, since the update() below runs
		// directly, not through the update manager.
		Props.getPropSystem().getUpdateManager().registerUpdatable(this);
		for (Changeable c : changeables) {
			if (c != null) {
				followed.add(c);
				c.features().addListener(this);
			}
		}
		update();
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
		// Only requests an update; nothing is shown from the notifying thread.
		Props.getPropSystem().getUpdateManager().updateRequiredBy(this);
	}

	@Override
	public void dispose() {
		for (Changeable c : followed) {
			c.features().removeListener(this);
		}
		// Cleared so a second dispose removes no listener twice.
		followed.clear();
		Props.getPropSystem().getUpdateManager().deregisterUpdatable(this);
	}

	@Override
	public void cancel() {
	}

	@Override
	public void commit() throws CompletionException {
	}

	@Override
	public boolean isEditing() {
		return false;
	}

	@Override
	public boolean selfNaming() {
		return false;
	}

	@Override
	public Format format() {
		return Format.SINGLE_LINE;
	}
}
