/*
 * A CompositeView over the settings form's subviews that also holds a public list of task
 * executors and a combo of existing controls; getSelectedExistingControl exposes that combo's
 * current selection.
 */
package com.norratro.pcr.wells;

import java.util.List;

import javax.swing.JComponent;

import org.tornetro.properties.Prop;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.view.View;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;

public class CqAndTmTAControlFactoryView extends CompositeView<JComponent>
{
    public final List<SynchronousTaskExecutor> taskExe;
    private final ListComboView<TAControl> existingControls;
    
    public CqAndTmTAControlFactoryView(List<? extends View> subviews, JComponent parent, boolean updateSync, List<SynchronousTaskExecutor> toExecute, ListComboView<TAControl> existingControls)
    {
        super(subviews, parent, updateSync);
        taskExe = toExecute;
        this.existingControls = existingControls;
    }

    /**
     * The selection prop is fetched from the combo's reference on every call rather than kept in
     * this view.
     */
    public Prop<TAControl> getSelectedExistingControl()
    {
        return existingControls.getReference().selection();
    }
}
