/*
 * Gives two ways to find connekt scripts. One queries the file index by its single flag key within
 * a search scope. The other walks the scratch root recursively, turns each file into a script and
 * collects its Kotlin file, leaving out scratch copies of the bundled examples.
 */
@file:JvmName("ConnektFileIndexKt")

package io.belteria.connekt.intellij.index

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.containers.addIfNotNull
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.ID

import io.belteria.connekt.intellij.examples.ExampleSet
import io.belteria.connekt.intellij.scratch.ConnektScratchUtils
import io.belteria.connekt.intellij.script.toConnektScript

import org.jetbrains.kotlin.psi.KtFile

/**
 * Must equal the key ConnektFileIndex writes, or index lookups return an empty list.
 */
private const val CONNEKT_FILE_FLAG = "connekt.file"

internal val INDEX_NAME: ID<String, Void> = ID.create("io.belteria.connekt.intellij.index.ConnektFileIndex")

fun getConnektFilesFromIndex(filter: GlobalSearchScope): List<VirtualFile> {
    return FileBasedIndex.getInstance()
        .getContainingFiles(INDEX_NAME, CONNEKT_FILE_FLAG, filter)
        .toList()
}

fun getConnektFilesFromScratch(project: Project): List<PsiFile> {
    // With no scratch root there is nothing to walk, so the result is empty.
    val rootDir = ConnektScratchUtils.rootDir ?: return emptyList()

    val connektScratchFiles = mutableListOf<KtFile>()
    VfsUtilCore.processFilesRecursively(rootDir) { virtualFile: VirtualFile ->
        val script = virtualFile.toConnektScript(project)
        if (script != null && script.ktFile != null) {
            // Scratch copies of the bundled classpath examples are skipped
            val isExample = ExampleSet.CLASSPATH_EXAMPLE_PATHS.any { virtualFile.path.endsWith(it) }
            if (!isExample) {
                connektScratchFiles.addIfNotNull(script.ktFile)
            }
        }
        // Returning true keeps the recursive walk going over all remaining files.
        true
    }
    return connektScratchFiles
}
