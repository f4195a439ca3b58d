// Stand-in IDE: New > Scratch File for a language (its creation helper may move or name the file) and the `new-scratch` command.
package standin.misc

import com.intellij.ide.scratch.ScratchFileCreationHelper
import com.intellij.ide.scratch.ScratchRootType
import com.intellij.lang.Language
import com.intellij.openapi.fileEditor.FileEditorManager
import standin.Ide
import standin.Shell
import standin.ShellCommands
import standin.Ui

class MiscCommands : ShellCommands {
    override fun register() {
        Shell.command("new-scratch", "new-scratch LANGUAGE_ID: creates a scratch file of the language (e.g. Connekt) and opens it") { args ->
            val id = args.firstOrNull() ?: return@command Ui.show("Usage: new-scratch LANGUAGE_ID")
            val language = Language.findLanguageByID(id) ?: Language.getRegisteredLanguages().firstOrNull { it.id.equals(id, true) }
                ?: return@command Ui.show("No language $id; languages: " + Language.getRegisteredLanguages().filter { it.id.isNotEmpty() }.joinToString { it.id })
            // "scratches/scratch.EXT" unless the language's helper says otherwise
            val context = ScratchFileCreationHelper.Context()
            context.filePrefix = "scratch"
            ScratchFileCreationHelper.EXTENSION.forLanguage(language).beforeCreate(Ide.project, context)
            // Only the prefix the helper sets is used. Any text the helper puts in the context is
            // not passed on, unlike the IDE's scratch action, which creates the file with that
            // text.
            val name = context.filePrefix + language.associatedFileType?.let { "." + it.defaultExtension }.orEmpty()
            val file = ScratchRootType.getInstance().createScratchFile(Ide.project, name, language)
                ?: return@command Ui.show("Could not create a $id scratch")
            Ui.show("Created scratch ${file.path}")
            FileEditorManager.getInstance(Ide.project).openFile(file, true)
        }
    }
}
