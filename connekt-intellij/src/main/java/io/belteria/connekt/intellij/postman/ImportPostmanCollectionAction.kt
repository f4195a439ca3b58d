/*
 * Imports a Postman collection from a path the user enters and inserts it into the Connekt script
 * of the current context. The action is shown only when that context holds a writable script.
 * actionPerformed opens ImportPostmanCollectionDialog, reads the file named by its view, parses it
 * with PostmanCollectionConverter and starts the built template in the script. A missing file ends
 * the action with an error dialog and no edit.
 */
package io.belteria.connekt.intellij.postman

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.ui.Messages
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.action.hasWritableConnektScriptInContext
import io.belteria.connekt.intellij.script.startTemplate
import io.belteria.connekt.intellij.template.buildTemplate
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.readText

@Suppress("unused")
class ImportPostmanCollectionAction: AnAction("Import Postman Collection...", "", AllIcons.ToolbarDecorator.Import) {
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.setEnabledAndVisible(e.hasWritableConnektScriptInContext())
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The script is looked up before the dialog, so no dialog opens when the event carries no
        // script.
        val connektScript = e.getConnektScript() ?: return
        val project = e.project ?: return

        val dialog = ImportPostmanCollectionDialog(project)
        // Cancel or close returns before any file is read.
        if (!dialog.showAndGet()) {
            return
        }

        // Paths.get resolves a relative path against the process working directory, not the
        // project.
        val collectionFile = Paths.get(dialog.view.filepath)
        if (!collectionFile.exists()) {
            Messages.showErrorDialog(project, "File '$collectionFile' does not exist", CommonBundle.getErrorTitle())
            return
        }

        // readText decodes the file as UTF-8 by default.
        val fileText = collectionFile.readText()
        // Malformed JSON, or a root that is no object, is reported in a dialog before any edit is
        // made.
        val requests = try {
            PostmanCollectionConverter().parse(fileText)
        } catch (e: IllegalArgumentException) {
            Messages.showErrorDialog(project, "File '$collectionFile' is not a Postman collection: ${e.message}", CommonBundle.getErrorTitle())
            return
        }
        // The template is built outside the write command; only startTemplate runs inside it.
        val template = requests.buildTemplate(project)
        WriteCommandAction.runWriteCommandAction(project) {
            connektScript.startTemplate(template)
        }
    }
}
