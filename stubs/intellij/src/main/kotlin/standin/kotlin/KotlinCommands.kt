// Stand-in IDE: the shell commands of the Kotlin area (definitions, library).
package standin.kotlin

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.vfs.VfsUtilCore
import java.io.File
import org.jetbrains.kotlin.idea.core.script.dependencies.ScriptAdditionalIdeaDependenciesProvider
import standin.Ide
import standin.Shell
import standin.ShellCommands
import standin.Ui

class KotlinCommands : ShellCommands {
    override fun register() {
        Shell.command("definitions", "the Kotlin script definitions in priority order, with their classpath") { printDefinitions() }
        Shell.command("library", "library [FILE]: the libraries the script dependency providers give the current file (or FILE)") { args ->
            printLibraries(args.firstOrNull())
        }
    }

    private fun printDefinitions() {
        val definitions = ScriptDefinitions.getInstance(Ide.project).definitions
        if (definitions.isEmpty()) Ui.show("No script definitions")
        definitions.forEachIndexed { i, d ->
            Ui.show("${i + 1}. ${d.name} (${d.definitionId}) *.${d.fileExtension} order=${d.order} from ${d.getUserData(ScriptDefinitions.ORIGIN) ?: "?"}")
            ScriptDefinitions.classpath(d).groupBy { it.parent }.forEach { (dir, jars) -> Ui.show("   classpath $dir: ${jars.joinToString(" ") { it.name }}") }
        }
    }

    private fun printLibraries(path: String?) {
        val project = Ide.project
        val file = if (path != null) project.baseDir.findFileByRelativePath(path) ?: VfsUtilCore.findRelativeFile(File(path).absolutePath, null)
        else FileEditorManager.getInstance(project).selectedFiles.firstOrNull()
        if (file == null) return Ui.show("No file")
        for (provider in ScriptAdditionalIdeaDependenciesProvider.EP_NAME.extensionList) {
            val libraries = provider.getRelatedLibraries(file, project)
            Ui.show("${provider.javaClass.simpleName}: ${libraries.size} libraries for ${file.name}")
            for (library in libraries) {
                Ui.show("   ${library.presentableName}")
                library.getFiles(OrderRootType.CLASSES).forEach { Ui.show("      ${it.presentableUrl}") }
            }
        }
    }
}
