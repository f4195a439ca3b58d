/*
 * Helpers for Connekt files in the IDE: finding or creating a directory through the virtual file
 * system, creating a script from the internal "ConnektScript" template, picking a free script
 * name, and creating an empty script to run an editor template on.
 */
package io.belteria.connekt.intellij.utils

import com.intellij.codeInsight.template.Template
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import io.belteria.connekt.intellij.script.startTemplate
import io.belteria.connekt.intellij.script.toConnektScript
import java.io.File

fun resolveOrCreateConnektDirectory(path: String): VirtualFile? {
    val ioFile = File(path)
    // An existing path is looked up with a refresh, so the virtual file system also sees files
    // made outside the IDE; a missing path is created.
    return if (ioFile.exists()) {
        VfsUtil.findFileByIoFile(ioFile, true)
    } else {
        VfsUtil.createDirectories(path)
    }
}

fun createConnektScriptFile(name: String, dir: PsiDirectory): PsiFile? {
    val template = FileTemplateManager
        .getInstance(dir.project)
        .getInternalTemplate("ConnektScript")

    // The ".connekt" extension is appended to the name, and the final true asks for the new file
    // to be opened.
    return CreateFileFromTemplateAction.createFileFromTemplate(
        "$name.connekt",
        template,
        dir,
        null,
        true)
}

fun createConnektFileUniqueName(
    psiFile: PsiFile,
    targetDir: PsiDirectory,
): String {
    val name = psiFile.name
    // The base is the text before the first dot, so "api.connekt.kts" gives "api".
    val baseFileName = name.split(".")[0]

    // Tries "<base>.connekt.kts", then "<base>1.connekt.kts", ... until a free name is found
    return (0..1000).asSequence()
        .map {
            // Index 0 adds no suffix, giving "api.connekt.kts" first, then "api1.connekt.kts".
            if (it == 0) ""
            else it.toString()
        }
        .map { suffix ->
            baseFileName + suffix + ".connekt.kts"
        }
        .first { name -> targetDir.findFile(name) == null }
}


fun createConnektScriptFromTemplate(
    targetDir: PsiDirectory,
    connektFileName: String,
    template: Template
) {
    val file = targetDir.createFile(connektFileName)

    // A null result means the new file is not a Connekt script.
    val connektScript = file.toConnektScript()
        ?: throw IllegalArgumentException("Failed to create Connekt script file")

    connektScript.startTemplate(template)
}
