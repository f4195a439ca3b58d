/*
 * Provides an editor action that deletes the stored values of the storage variables declared in
 * the current connekt script, then hides their previews, refreshes the inlays and reports the
 * result in a balloon. The action is shown only while variable-value inlays are enabled and the
 * event resolves to a script. The work runs in the service coroutine scope: names are collected
 * under a read action, removal runs on the IO dispatcher, and UI updates switch back to the EDT.
 */
package io.belteria.connekt.intellij.inlay

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction

import io.belteria.connekt.intellij.ConnektCoroutineScopeService
import io.belteria.connekt.intellij.ConnektMessages
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import io.belteria.connekt.intellij.script.declaredProperties

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ClearAllConnektVariablesAction : AnAction(
    ConnektMessages.message("action.connekt.ClearAllVariables.text"),
    ConnektMessages.message("action.connekt.ClearAllVariables.description"),
    AllIcons.Actions.GC,
) {
    /**
     * Makes update run on a background thread, so reading settings and resolving the script stays
     * off the EDT.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val state = ConnektEvaluatorSettings.getInstance().state
        e.presentation.isEnabledAndVisible = state.enableVariableValueInlay && e.getConnektScript() != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val script = e.getConnektScript() ?: return
        val project = script.project
        // Captured before launch; when it is null, neither outcome shows a balloon.
        val contextComponent = e.inputEvent?.component
        ConnektCoroutineScopeService.coroutineScope.launch {
            val propertyNames = readAction {
                script.declaredProperties
                    .filter { it.isConnektStorageVariable() }
                    .mapNotNull { it.name }
            }
            val removed = withContext(Dispatchers.IO) {
                ConnektVariablesStorageService.removeProperties(propertyNames)
            }
            withContext(Dispatchers.EDT) {
                // A returned count of zero leads to the warning branch instead of the refresh.
                if (removed > 0) {
                    val previewService = ConnektVariablePreviewService.getInstance(project)
                    // Previews are hidden for every collected name, not only for the names that
                    // were actually removed.
                    propertyNames.forEach { previewService.hidePropertyPreview(it) }
                    refreshConnektVariableInlays(project)

                    if (contextComponent != null) {
                        contextComponent.showBalloonMessage(
                            ConnektMessages.message("connekt.variable.clear.all.result", removed),
                            MessageType.Success,
                        )
                    }
                } else {
                    if (contextComponent != null) {
                        contextComponent.showBalloonMessage(
                            ConnektMessages.message("connekt.variable.clear.all.empty"),
                            MessageType.Warning,
                        )
                    }
                }
            }
        }
    }
}
