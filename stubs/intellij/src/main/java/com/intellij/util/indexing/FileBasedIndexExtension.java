// Stand-in for IntelliJ's FileBasedIndexExtension: an index over file contents, declared on com.intellij.fileBasedIndex.
package com.intellij.util.indexing;

import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;

public abstract class FileBasedIndexExtension<K, V> extends IndexExtension<K, V, FileContent> {
    public static final ExtensionPointName<FileBasedIndexExtension<?, ?>> EXTENSION_POINT_NAME =
        new ExtensionPointName<>("com.intellij.fileBasedIndex");

    public abstract @NotNull FileBasedIndex.InputFilter getInputFilter();

    public abstract boolean dependsOnFileContent();
}
