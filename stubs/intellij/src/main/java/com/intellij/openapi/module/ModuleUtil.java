// Stand-in for IntelliJ's ModuleUtil: the stand-in IDE has no modules, so no file belongs to one.
package com.intellij.openapi.module;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.Nullable;

public class ModuleUtil {
    public static @Nullable Module findModuleForFile(VirtualFile file, Project project) {
        return null;
    }
}
