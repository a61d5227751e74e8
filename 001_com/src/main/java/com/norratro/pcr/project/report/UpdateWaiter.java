package com.norratro.pcr.project.report;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Notes that a table model has changed, so an export can wait for a table to be filled.
 */
public class UpdateWaiter implements TableModelListener {

	/** Set once the table model has changed */
	public final AtomicBoolean hasUpdated = new AtomicBoolean(false);

	@Override
	public void tableChanged(TableModelEvent e) {
		// Stays true once set; the atomic flag lets a thread other than the notifying one poll it.
		hasUpdated.set(true);
	}
}
