// Stand-in for IntelliJ's ProjectViewNodeDecorator: changes how a project-view node is presented.
package com.intellij.ide.projectView;

import com.intellij.openapi.extensions.ProjectExtensionPointName;
import com.intellij.packageDependencies.ui.PackageDependenciesNode;
import com.intellij.ui.ColoredTreeCellRenderer;

public interface ProjectViewNodeDecorator {
    ProjectExtensionPointName<ProjectViewNodeDecorator> EP = new ProjectExtensionPointName<>("com.intellij.projectViewNodeDecorator");

    void decorate(ProjectViewNode<?> node, PresentationData data);

    /** @deprecated never called. */
    @Deprecated
    default void decorate(PackageDependenciesNode node, ColoredTreeCellRenderer cellRenderer) {
    }
}
