package io.belteria.connekt.intellij.curl

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.Messages
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.action.hasWritableConnektScriptInContext
import io.belteria.connekt.intellij.script.startTemplate
import io.belteria.connekt.intellij.template.buildTemplate

/**
 * Asks for a curl command and inserts the request it describes into the script.
 */
class ImportCurlAction : AnAction("Import from cURL...", "", AllIcons.ToolbarDecorator.Import) {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // The request is inserted into the script, so it must be writable.
        e.presentation.isEnabledAndVisible = e.hasWritableConnektScriptInContext()
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val connektScript = e.getConnektScript() ?: return

        val dialog = ImportCurlDialog(project)
        if (!dialog.showAndGet()) {
            return
        }

        // A command the converter can't read, such as one without a URL, is reported and changes
        // nothing.
        val request = try {
            CurlConverter().parse(dialog.curlCommand)
        } catch (e: IllegalArgumentException) {
            Messages.showErrorDialog(project, e.message, CommonBundle.getErrorTitle())
            return
        }
        connektScript.startTemplate(request.buildTemplate(project))
    }
}
