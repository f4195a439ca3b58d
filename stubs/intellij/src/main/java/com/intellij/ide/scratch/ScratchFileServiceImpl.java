// Stand-in for IntelliJ's ScratchFileServiceImpl: scratch roots under <config>/scratches/<root type id>.
package com.intellij.ide.scratch;

import com.intellij.lang.Language;
import com.intellij.lang.PerFileMappings;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.impl.VirtualFileEnumeration;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ScratchFileServiceImpl extends ScratchFileService {
    /**
     * This stub keeps scratch languages only in this in-memory map, while IntelliJ's service saves
     * its scratch language mappings as persistent state.
     */
    private final Map<VirtualFile, Language> languages = new ConcurrentHashMap<>();
    private final PerFileMappings<Language> mappings = new PerFileMappings<>() {
        @Override
        public void setMapping(@NotNull VirtualFile file, Language value) {
            if (value == null) languages.remove(file); else languages.put(file, value);
        }

        @Override
        public @Nullable Language getMapping(@NotNull VirtualFile file) {
            return languages.get(file);
        }
    };

    @Override
    public @NotNull String getRootPath(@NotNull RootType rootType) {
        return FileUtil.toSystemIndependentName(PathManager.getScratchPath()) + "/" + rootType.getId();
    }

    @Override
    public @Nullable RootType getRootType(@Nullable VirtualFile file) {
        if (file == null || !(file.getFileSystem() instanceof LocalFileSystem)) return null;
        String path = file.getPath();
        RootType found = null;
        for (RootType type : RootType.getAllRootTypes()) {
            String root = getRootPath(type);
            if ((path.equals(root) || path.startsWith(root + "/")) && (found == null || root.length() > getRootPath(found).length())) {
                found = type;
            }
        }
        return found;
    }

    @Override
    public @Nullable VirtualFile findFile(@NotNull RootType rootType, @NotNull String pathName, @NotNull Option option) throws IOException {
        Path path = Path.of(getRootPath(rootType)).resolve(pathName).normalize();
        VirtualFile existing = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
        if (option == Option.existing_only || existing != null && option == Option.create_if_missing) return existing;
        Path target = existing == null ? path : firstFree(path);
        return WriteAction.compute(() -> {
            VirtualFile dir = VfsUtil.createDirectoryIfMissing(FileUtil.toSystemIndependentName(target.getParent().toString()));
            if (dir == null) throw new IOException("Cannot create " + target.getParent());
            return dir.createChildData(this, target.getFileName().toString());
        });
    }

    /** "name.ext" becomes the first of "name_1.ext", "name_2.ext", ... that does not exist. */
    private static Path firstFree(Path path) {
        String name = path.getFileName().toString();
        int dot = name.indexOf('.', 1);
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot);
        for (int i = 1; ; i++) {
            Path candidate = path.resolveSibling(base + "_" + i + ext);
            if (!Files.exists(candidate)) return candidate;
        }
    }

    @Override
    public @NotNull PerFileMappings<Language> getScratchesMapping() {
        return mappings;
    }

    @Override
    public @Nullable VirtualFileEnumeration extractFileEnumeration() {
        return null;
    }
}
