// Stand-in for IntelliJ's ProjectLevelVcsManager: the version control roots of the project's files.
package com.intellij.openapi.vcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProjectLevelVcsManager {
    public static ProjectLevelVcsManager getInstance(@NotNull Project project) {
        return project.getService(ProjectLevelVcsManager.class);
    }

    public abstract @Nullable VirtualFile getVcsRootFor(@Nullable VirtualFile file);
}
