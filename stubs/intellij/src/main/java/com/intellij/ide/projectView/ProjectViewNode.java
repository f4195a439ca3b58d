// Stand-in for IntelliJ's ProjectViewNode: a node of the project view holding a value (a PSI file, a directory...).
package com.intellij.ide.projectView;

import com.intellij.openapi.project.Project;

public abstract class ProjectViewNode<Value> {
    private final Value myValue;

    protected ProjectViewNode(Project project, Value value) {
        myValue = value;
    }

    public final Value getValue() {
        return myValue;
    }
}
