/*
 * Gives shared access to the registered Connekt scratch root type and to the directory the scratch
 * service holds for it.
 */
package io.belteria.connekt.intellij.scratch

import com.intellij.ide.scratch.RootType
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.openapi.vfs.VirtualFile

object ConnektScratchUtils {
    val rootType: ConnektScriptScratchRootType
        get() = RootType.findByClass(ConnektScriptScratchRootType::class.java)

    /**
     * Null when the scratch service returns no directory for this root.
     */
    val rootDir: VirtualFile?
        get() {
            val scratchService = ScratchFileService.getInstance()
            return scratchService.getVirtualFile(rootType)
        }
}
