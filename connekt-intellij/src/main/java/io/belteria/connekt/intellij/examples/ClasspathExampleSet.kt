/*
 * Installs one example script bundled on the plugin's classpath as a read-only scratch file, plus
 * a sibling connekt.env.json when one exists, and then opens the script. Both copies go into a
 * scratch folder named after the path segment that follows "examples". Installing again overwrites
 * their text with the bundled version.
 */
package io.belteria.connekt.intellij.examples

import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.util.FileContentUtil
import com.intellij.util.io.ReadOnlyAttributeUtil
import io.belteria.connekt.intellij.scratch.ConnektScratchUtils
import io.belteria.connekt.intellij.script.ConnektScriptStateManager
import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.script.toEnvSelectionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClasspathExampleSet(private val file: String) : ExampleSet {

    override val scratchDirName: String

    init {
        val pathSegments = file.split('/')
        // For "examples/auth/basic.kts" the split gives [examples, auth, basic.kts], so the name
        // is "auth". With no exact "examples" segment, indexOf returns -1 and the first segment is
        // used.
        scratchDirName = pathSegments[pathSegments.indexOf("examples") + 1]
    }

    override fun installScratch(project: Project) {
        val envFileName = "connekt.env.json"

        val scriptFile = loadFileFromClasspath(file) ?: error("Cannot find $file")

        // The env file is looked up in the script's directory, e.g.
        // "examples/auth/connekt.env.json".
        val envFile = loadFileFromClasspath(file.substringBeforeLast('/') + '/' + envFileName)

        val scriptScratchFile = getOrCreateScratchFile(scriptFile, project)
        if (envFile != null) {
            // The script's stored state selects the "test" environment only when an env file was
            // found.
            ConnektScriptStateManager.getInstance(project).getScriptState(scriptScratchFile)
                .envSelectionState = EnvSelection.Selected("test").toEnvSelectionState()
            getOrCreateScratchFile(envFile, project)
        }

        FileEditorManager.getInstance(project)
            .openFile(scriptScratchFile, true)

        FileContentUtil.reparseOpenedFiles()
    }

    private fun getOrCreateScratchFile(
        exampleFile: VirtualFile,
        project: Project
    ): VirtualFile {
        return runWithModalProgressBlocking(project, "Create scratch file") {
            val scratchFile = withContext(Dispatchers.EDT) {
                ScratchFileService.getInstance()
                    .findFile(
                        ConnektScratchUtils.rootType,
                        scratchDirName + "/" + exampleFile.name,
                        ScratchFileService.Option.create_if_missing,
                    )
            }

            // A synchronous, non-recursive refresh, so loadText reads the current bundled content.
            exampleFile.refresh(false, false)
            writeCommandAction(project, "Set Readonly Attributes") {
                val exampleText = VfsUtil.loadText(exampleFile)
                // The attribute is cleared before saving so that an earlier read-only copy can be
                // overwritten, then set again.
                ReadOnlyAttributeUtil.setReadOnlyAttribute(scratchFile, false)
                VfsUtil.saveText(scratchFile, exampleText)
                ReadOnlyAttributeUtil.setReadOnlyAttribute(scratchFile, true)
            }
            scratchFile
        }
    }
}
