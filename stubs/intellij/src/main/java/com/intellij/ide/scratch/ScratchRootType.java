// Stand-in for IntelliJ's ScratchRootType: the root type of New > Scratch File scratches ("scratches").
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;

public final class ScratchRootType extends RootType {
    public ScratchRootType() {
        super("scratches", "Scratches");
    }

    public static @NotNull ScratchRootType getInstance() {
        return findByClass(ScratchRootType.class);
    }

    /** Creates the empty scratch file {@code fileName} (a path relative to this root, made unique) of {@code language}. */
    public @Nullable VirtualFile createScratchFile(@Nullable Project project, @NotNull String fileName, @NotNull Language language) {
        try {
            VirtualFile file = findFile(project, fileName, ScratchFileService.Option.create_new_always);
            if (file != null) ScratchFileService.getInstance().getScratchesMapping().setMapping(file, language);
            return file;
        } catch (IOException e) {
            return null;
        }
    }
}
