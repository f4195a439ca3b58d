// Stand-in IDE: New > Scratch File for a language (its creation helper may move or name the file) and the `new-scratch` command.
package standin.misc

import com.intellij.execution.console.ConsoleRootType
import com.intellij.ide.scratch.RootType
import com.intellij.ide.scratch.ScratchFileCreationHelper
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.ide.scratch.ScratchRootType
import com.intellij.lang.Language
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import standin.Ide
import standin.Shell
import standin.ShellCommands
import standin.Ui
import java.nio.file.Path

object Scratches {
    /** Creates a scratch of [language] as New > Scratch File does: "scratches/scratch.EXT" unless the language's helper says otherwise. */
    fun create(project: Project, language: Language, text: String = ""): VirtualFile? {
        val context = ScratchFileCreationHelper.Context()
        context.language = language
        context.text = text
        context.filePrefix = "scratch"
        ScratchFileCreationHelper.EXTENSION.forLanguage(language).beforeCreate(project, context)
        val extension = context.fileExtension ?: language.associatedFileType?.defaultExtension ?: consoleExtension(context.filePrefix)
        val name = context.filePrefix + (context.fileCounter?.create() ?: "") + if (extension.isEmpty()) "" else ".$extension"
        return ScratchRootType.getInstance().createScratchFile(project, name, language, context.text, context.createOption)
    }

    /** The default extension of the console root type a prefix like "../consoles/Connekt/scratch2" leads into, else "". */
    private fun consoleExtension(prefix: String): String {
        val service = ScratchFileService.getInstance()
        val path = Path.of(service.getRootPath(ScratchRootType.getInstance())).resolve(prefix).normalize()
        return RootType.getAllRootTypes().filterIsInstance<ConsoleRootType>()
            .firstOrNull { path.startsWith(Path.of(service.getRootPath(it))) }?.defaultFileExtension.orEmpty()
    }
}

class MiscCommands : ShellCommands {
    override fun register() {
        Shell.command("new-scratch", "new-scratch LANGUAGE_ID: creates a scratch file of the language (e.g. Connekt) and opens it") { args ->
            val id = args.firstOrNull() ?: return@command Ui.show("Usage: new-scratch LANGUAGE_ID")
            val language = Language.findLanguageByID(id) ?: Language.getRegisteredLanguages().firstOrNull { it.id.equals(id, true) }
                ?: return@command Ui.show("No language $id; languages: " + Language.getRegisteredLanguages().filter { it.id.isNotEmpty() }.joinToString { it.id })
            val file = Scratches.create(Ide.project, language) ?: return@command Ui.show("Could not create a $id scratch")
            Ui.show("Created scratch ${file.path}")
            FileEditorManager.getInstance(Ide.project).openFile(file, true)
        }
    }
}
