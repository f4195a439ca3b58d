package io.belteria.connekt.intellij.script

import com.intellij.json.psi.JsonFile
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.findFile
import com.intellij.openapi.vfs.findOrCreateFile
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import io.belteria.connekt.intellij.toolbar.ConnektScriptEnvironment
import org.jetbrains.kotlin.idea.core.util.toPsiFile

/**
 * Fails with an error instead of returning null when the file has no PSI or is not JSON, so pass
 * only files expected to be JSON.
 */
fun VirtualFile.toConnektEnvironmentFile(project: Project): ConnektEnvironmentFile {
    val psiFile = toPsiFile(project)
        ?: error("Cannot find PSI file for $path")
    val jsonFile =
        (psiFile as? JsonFile)
            ?: error("Requested file is not a json file")
    return ConnektEnvironmentFile(jsonFile)
}


@RequiresReadLock
fun ConnektEnvironmentStorage.findEnvironment(name: String): ConnektScriptEnvironment? {
    return environments().find { it.name == name }
}

@RequiresReadLock
fun ConnektScript.environmentStorageAsFile(): ConnektEnvironmentFile? {
    return containingDir()
        .findFile("connekt.env.json")
        ?.toConnektEnvironmentFile(project)
}

@RequiresReadLock
fun ConnektScript.privateEnvironmentStorageAsFile(): ConnektEnvironmentFile? {
    return containingDir()
        .findFile("connekt.private.env.json")
        ?.toConnektEnvironmentFile(project)
}

@RequiresReadLock
fun ConnektScript.environmentStorage(): ConnektEnvironmentStorage {
    val containingDir = containingDir()

    val publicStorage = containingDir.findFile("connekt.env.json")
        ?.toConnektEnvironmentFile(project)

    val privateStorage = containingDir.findFile("connekt.private.env.json")
        ?.toConnektEnvironmentFile(project)

    return ConnektAggregateEnvironmentStorage(
        publicStorage,
        privateStorage,
    )
}


@RequiresWriteLock
fun ConnektScript.createEnvironmentFile(): ConnektEnvironmentFile {
    val containingDir = containingDir()
    return containingDir.findOrCreateFile("connekt.env.json")
        .toConnektEnvironmentFile(project)
}

@RequiresWriteLock
fun ConnektScript.createPrivateEnvironmentFile(): PrivateEnvironmentFileResult {
    val containingDir = containingDir()
    
    val existingPrivateFile = containingDir.findFile("connekt.private.env.json")
        ?.toConnektEnvironmentFile(project)
    // An existing private file is returned as-is with false, so its contents are never overwritten
    // by the public seed.
    if (existingPrivateFile != null) {
        return PrivateEnvironmentFileResult(existingPrivateFile, false)
    }
    
    val createdFile = containingDir.findOrCreateFile("connekt.private.env.json")
        .toConnektEnvironmentFile(project)
    
    // If there is no public file, the new private file is left unseeded.
    val publicFile = environmentStorageAsFile()
    
    // Seed the new private file with the public environments
    if (publicFile != null) {
        createdFile.initializeFrom(publicFile)
    }
    
    return PrivateEnvironmentFileResult(createdFile, true)
}


@RequiresWriteLock
fun ConnektScript.addPrivateEnvToGitIgnore() {
    val containingDir = containingDir()
    // Does nothing until the private file exists.
    val privateFile = containingDir.findFile("connekt.private.env.json") ?: return
    addFileToRootGitIgnore(project, privateFile)
}

@RequiresWriteLock
fun addFileToRootGitIgnore(project: Project, file: VirtualFile) {
    val vcsManager = ProjectLevelVcsManager.getInstance(project)
    // Files outside any VCS root are left alone, and no .gitignore is created for them.
    val vcsRoot = vcsManager.getVcsRootFor(file) ?: return
    
    val gitIgnoreFile = vcsRoot.findOrCreateFile(".gitignore")
    
    val filePath = VfsUtil.getRelativePath(file, vcsRoot) ?: return
    // The leading slash anchors the pattern to the VCS root, e.g.
    // "scripts/connekt.private.env.json" becomes "/scripts/connekt.private.env.json", so
    // same-named files in other folders stay tracked.
    val gitIgnorePattern = "/$filePath"
    
    val currentContent = VfsUtil.loadText(gitIgnoreFile)
    val lines = currentContent.lines()
    

    // Lines are trimmed before comparing, so repeated calls never add a duplicate entry.
    val patternExists = lines.any { line ->
        line.trim() == gitIgnorePattern
    }
    
    if (!patternExists) {
        val newContent = buildString {
            append(currentContent)
            // Without this the pattern would be glued onto the last line; an empty file gets no
            // blank first line.
            if (currentContent.isNotEmpty() && !currentContent.endsWith("\n")) {
                append("\n")
            }
            append(gitIgnorePattern)
            append("\n")
        }
        VfsUtil.saveText(gitIgnoreFile, newContent)
    }
}

fun isFileIgnoredByVcs(project: Project, file: VirtualFile): Boolean {
    val changeListManager = ChangeListManager.getInstance(project)
    return changeListManager.isIgnoredFile(file)
}

private fun ConnektScript.containingDir(): VirtualFile {
    return this.ktFile.containingFile.virtualFile.parent
        ?: error("Could not find script containing directory")
}
