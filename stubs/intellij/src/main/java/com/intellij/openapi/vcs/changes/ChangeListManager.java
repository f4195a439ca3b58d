// Stand-in for IntelliJ's ChangeListManager: the version control state of files (here: whether they are ignored).
package com.intellij.openapi.vcs.changes;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;

public abstract class ChangeListManager {
    public static ChangeListManager getInstance(@NotNull Project project) {
        return project.getService(ChangeListManager.class);
    }

    public abstract boolean isIgnoredFile(@NotNull VirtualFile file);
}
