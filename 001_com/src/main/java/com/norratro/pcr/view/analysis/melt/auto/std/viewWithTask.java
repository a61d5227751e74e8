/*
 * A CompositeView that also carries a public list of synchronous task executors. Only the
 * four-argument constructor sets that list; the three-argument constructor leaves it null.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import java.util.List;

import javax.swing.JComponent;

import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;

class viewWithTask extends CompositeView<JComponent> {

	public List<SynchronousTaskExecutor> taskExe;
	
	public viewWithTask(List<View> components, JComponent component, boolean active) {
		super(components, component, active);
	}

	public viewWithTask(List<View> components, JComponent component, boolean active, List<SynchronousTaskExecutor> taskExe){
		super(components, component, active);
		this.taskExe = taskExe;
	}
}
