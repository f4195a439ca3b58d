/*
 * Before the IDE creates a Connekt scratch file, picks the first candidate name with no existing
 * file in the Connekt scratch root and stores it as the creation context's file prefix.
 */
package io.belteria.connekt.intellij.scratch

import com.intellij.ide.scratch.ScratchFileCreationHelper
import com.intellij.ide.scratch.ScratchFileServiceImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Paths

internal class ConnektScratchFileCreationHelper : ScratchFileCreationHelper() {
    override fun beforeCreate(project: Project, context: Context) {
        val type = ConnektScratchUtils.rootType
        val rootPath = ScratchFileServiceImpl.getInstance().getRootPath(type)
        // Lazily yields scratch, scratch1, scratch2 and so on, because index 0 maps to an empty
        // suffix.
        val possibleNamesWithoutExtension = generateSequence(0, Int::inc)
            .map { if (it == 0) "" else "$it" }
            .map { "scratch$it" }

        val localFileSystem = LocalFileSystem.getInstance()
        // A synchronous refresh so the lookups below match what is currently on disk.
        localFileSystem.refresh(false)

        val firstNonExistingFilename = possibleNamesWithoutExtension.first { nameWithoutExtension ->
            val filename = "$nameWithoutExtension.connekt.kts"
            val path = Paths.get(rootPath)
            val virtualFile = localFileSystem.findFileByNioFile(path.resolve(filename))
            virtualFile == null
        }

        // The prefix steps up one directory into consoles/Connekt, e.g.
        // "../consoles/Connekt/scratch2" when scratch and scratch1 already exist.
        context.filePrefix = "../consoles/Connekt/" + firstNonExistingFilename
    }
}
