// Stand-in for IntelliJ's FileBasedIndex: looks up files by the keys that file-based index extensions give them.
package com.intellij.util.indexing;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;

public abstract class FileBasedIndex {
    public static FileBasedIndex getInstance() {
        return ApplicationManager.getApplication().getService(FileBasedIndex.class);
    }

    public abstract <K> @NotNull Collection<VirtualFile> getContainingFiles(@NotNull ID<K, ?> indexId, @NotNull K dataKey,
                                                                            @NotNull GlobalSearchScope filter);

    @FunctionalInterface
    public interface InputFilter {
        boolean acceptInput(@NotNull VirtualFile file);
    }
}
