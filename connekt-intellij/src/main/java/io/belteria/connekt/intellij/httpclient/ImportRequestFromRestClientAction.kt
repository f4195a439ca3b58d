/*
 * Action that lets the user paste HTTP request text and inserts it into the current Connekt script
 * as a live template. update shows the action only where a writable script is in context.
 * actionPerformed checks the script and its writability again, showing an error dialog if either
 * fails. It then opens the import dialog prefilled with a sample request. Cancelling or empty text
 * ends silently, while parser exceptions are logged as warnings and reported in an error dialog.
 * The parsed request becomes a request template, its query parameters are folded, it is built for
 * the project and started in the script.
 */
package io.belteria.connekt.intellij.httpclient

import com.intellij.CommonBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.Messages
import io.belteria.connekt.intellij.ConnektMessages
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.action.hasWritableConnektScriptInContext
import io.belteria.connekt.intellij.script.startTemplate
import io.belteria.connekt.intellij.template.buildTemplate
import io.belteria.connekt.intellij.template.foldQueryParams

internal class ImportRequestFromRestClientAction : AnAction(
    ConnektMessages.message("import.request.from.intellij.http.client"),
    "",
    AllIcons.ToolbarDecorator.Import
) {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update is called on a background thread rather than the UI thread.
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.hasWritableConnektScriptInContext()
    }

    override fun actionPerformed(e: AnActionEvent) {
        // Without an open project nothing happens and no message is shown.
        val project = e.project ?: return
        val connektScript = e.getConnektScript()
        if (connektScript == null) {
            Messages.showErrorDialog(
                project,
                ConnektMessages.message("connekt.script.is.not.found.in.current.context"),
                CommonBundle.getErrorTitle()
            )
            return
        }

        val psiFile = connektScript.ktFile
        val isWritable = psiFile.isWritable
        if (!isWritable) {
            Messages.showErrorDialog(
                project,
                ConnektMessages.message("connekt.file.is.read.only"),
                CommonBundle.getErrorTitle()
            )
            return
        }


        // Sample text shown in the dialog; the view selects it so typing replaces it.
        val view = ImportRequestView("GET http://httpbin.org/ip")
        val dialog = ImportRequestDialog(project, view)

        // showAndGet returns false when the dialog is cancelled.
        if (!dialog.showAndGet()) {
            return
        }

        val text = dialog.view.text
        if (text.isEmpty()) {
            return
        }

        // Any exception from parsing is caught here, so malformed text never reaches the template
        // steps.
        val req: HttpRequest = try {
            HttpRequestParser().parseHttpRequest(text)
        } catch (e: Exception) {
            val logger = Logger.getInstance(ImportRequestFromRestClientAction::class.java)
            logger.warn("Failed to parse HTTP request", e)
            Messages.showErrorDialog(
                project,
                ConnektMessages.message("see.log.for.details"),
                ConnektMessages.message("failed.to.import.http.request")
            )
            return
        }

        // Conversion, query folding and template building run in this order before the template is
        // started in the script's file.
        val tpl = req.toConnektRequestTemplate()
            .foldQueryParams()
            .let { t -> t.buildTemplate(project) }
        connektScript.startTemplate(tpl)
    }
}
