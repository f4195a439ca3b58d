// Stand-in for IntelliJ's ScratchFileCreationHelper: a language's hook into new scratch file creation.
package com.intellij.ide.scratch;

import com.intellij.lang.LanguageExtension;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

public class ScratchFileCreationHelper {
    public static final LanguageExtension<ScratchFileCreationHelper> EXTENSION =
        new LanguageExtension<>("com.intellij.scratch.creationHelper", new ScratchFileCreationHelper());

    public void beforeCreate(@NotNull Project project, @NotNull Context context) {
    }

    public static class Context {
        public String filePrefix;
    }
}
