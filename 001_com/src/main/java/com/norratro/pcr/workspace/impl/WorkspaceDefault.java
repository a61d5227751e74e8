/*
 * Workspace bean whose only state is an editable list property of projects, created through the
 * bean base class and returned unchanged by projects().
 */
package com.norratro.pcr.workspace.impl;

import com.norratro.pcr.project.Project;
import com.norratro.pcr.workspace.Workspace;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;

public class WorkspaceDefault extends BeanDefault implements Workspace {

    private final Prop<CList<Project>> projects =
            editableList(Project.class, "projects");

    @Override
    public Prop<CList<Project>> projects() {
        return projects;
    }

    @Override
    public String toString() {
        return "";
    }

}
