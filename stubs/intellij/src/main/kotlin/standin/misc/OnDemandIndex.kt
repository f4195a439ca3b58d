// Stand-in IDE: a FileBasedIndex computed on demand by running each index extension over the project's files and the scratches.
package standin.misc

import com.intellij.ide.scratch.RootType
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileFilter
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContentImpl
import com.intellij.util.indexing.ID
import standin.Ide

/**
 * Searches by running the index's indexer over each candidate file on every call, unlike
 * IntelliJ's FileBasedIndex, which looks keys up in indexes built ahead of time. It only covers
 * the project's base folder and the scratch roots, not libraries.
 */
class OnDemandFileBasedIndex : FileBasedIndex() {
    override fun <K> getContainingFiles(indexId: ID<K, *>, dataKey: K & Any, filter: GlobalSearchScope): Collection<VirtualFile> {
        val extension = FileBasedIndexExtension.EXTENSION_POINT_NAME.extensionList.firstOrNull { it.name == indexId }
            ?: return emptyList()
        val project = filter.project ?: Ide.projectOrNull
        val inputFilter = extension.inputFilter
        return files(project).filter { file ->
            filter.contains(file) && inputFilter.acceptInput(file) &&
                dataKey in extension.indexer.map(FileContentImpl.createByContent(file, { file.contentsToByteArray() }, project)).keys
        }
    }

    /** The files of the project's folder (hidden folders and build output left out) and of the scratch roots. */
    private fun files(project: Project?): List<VirtualFile> {
        val fs = LocalFileSystem.getInstance()
        val scratches = RootType.getAllRootTypes().mapNotNull { fs.refreshAndFindFileByPath(ScratchFileService.getInstance().getRootPath(it)) }
        val roots = listOfNotNull(project?.basePath?.let(fs::refreshAndFindFileByPath)) + scratches
        val skipped = setOf("target", "build", "out", "node_modules")
        val result = LinkedHashSet<VirtualFile>()
        for (root in roots) {
            VfsUtilCore.iterateChildrenRecursively(root, VirtualFileFilter { file ->
                file == root || !file.isDirectory || !(file.name.startsWith(".") || file.name in skipped)
            }) { file ->
                if (!file.isDirectory) result += file
                true
            }
        }
        return result.toList()
    }
}
