package com.norratro.pcr.view.analysis.melt.auto;

import java.util.List;

import javax.swing.JComponent;

import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;

/**
 * Composite view holding synchronous task executors
 */
class viewWithTask extends CompositeView<JComponent>
{
	/**
	 * Task executors associated with this view
	 */
	public List<SynchronousTaskExecutor> taskExe;
	
	/**
	 * Create a view without task executors
	 */
	public viewWithTask(List<View> views, JComponent component,
			boolean trackChanges)
	{
		// taskExe stays null with this constructor.
		super(views, component, trackChanges);
	}
	
	public viewWithTask(List<View> views, JComponent component,
			boolean trackChanges, List<SynchronousTaskExecutor> taskExe)
	{
		super(views, component, trackChanges);
		// Holds a reference to the list the caller passes in, so executors stay with this view.
		this.taskExe = taskExe;
	}
}
