/*
 * A settings-icon action that opens the evaluator settings dialog for the current project.
 */
package io.belteria.connekt.intellij.run.evaluator

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Opens the evaluator settings dialog.
 */
class ConnektEvaluatorSettingsAction : AnAction(AllIcons.General.Settings) {

    override fun actionPerformed(e: AnActionEvent) {
        // Without a project the click does nothing, since the dialog needs one.
        val project = e.project ?: return
        ConnektEvaluatorSettingsDialog(project).show()
    }
}
