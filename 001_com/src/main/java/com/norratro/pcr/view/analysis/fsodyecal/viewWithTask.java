/*
 * A composite view that also carries a list of task executors. The three-argument constructor
 * leaves taskExe null; the four-argument one, used by the settings factory, stores the given list.
 */
package com.norratro.pcr.view.analysis.fsodyecal;

import java.util.List;

import javax.swing.JComponent;

import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;

class viewWithTask extends CompositeView<JComponent> {
    public List<TaskExecutor> taskExe;
    public viewWithTask(List<View> views, JComponent content, boolean addHidingListener) {
        super(views, content, addHidingListener);
    }
    public viewWithTask(List<View> views, JComponent content, boolean addHidingListener, List<TaskExecutor> taskExe) {
        super(views, content, addHidingListener);
        this.taskExe = taskExe;
    }
}
