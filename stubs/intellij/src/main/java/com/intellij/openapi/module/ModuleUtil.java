// Stand-in for IntelliJ's ModuleUtil: ModuleUtilCore's helpers under their IDE name; no module where no project file index is registered.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public class ModuleUtil extends ModuleUtilCore {
    public static @Nullable Module findModuleForFile(VirtualFile file, Project project) {
        return project.getService(ProjectFileIndex.class) == null ? null : ModuleUtilCore.findModuleForFile(file, project);
    }
}
