/*
 * Builds a dynamic menu of environment choices for the Connekt script taken from the action event.
 * Entries appear only when the script's selection is SelectBeforeStart and its storage lists at
 * least one environment. Each environment then gets a select action, followed by a final don't-use
 * entry, with Environment and Run separators around the block. Choosing an entry replaces the
 * script's envSelection.
 */
package io.belteria.connekt.intellij.run

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.script.environmentStorage
import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.toolbar.ConnektScriptEnvironment

class EnvironmentActionGroup : DefaultActionGroup() {

    override fun getChildren(e: AnActionEvent?): Array<AnAction> {
        // Without an event, or without a script in it, the result is an empty array.
        val connektScript = e?.getConnektScript() ?: return emptyArray()
        val envActions = createEnvActionsIfNeeded(connektScript).toTypedArray()
        // With no environment actions the separators are left out too, so the group adds nothing.
        return when {
            envActions.isEmpty() -> emptyArray()
            else -> arrayOf(Separator("Environment"), *envActions, Separator("Run"))
        }
    }

    private fun createEnvActionsIfNeeded(connektScript: ConnektScript): List<AnAction> {
        val envSelection = connektScript.envSelection
        if (envSelection !is EnvSelection.SelectBeforeStart) {
            return emptyList()
        }
        val storage = connektScript.environmentStorage()
        // A null storage counts as an empty list.
        val environments = storage?.environments().orEmpty()
        if (environments.isEmpty()) {
            return emptyList()
        }
        return environments.map { SelectEnvironmentAction(it) } + DontUseEnvironmentAction
    }

    private class SelectEnvironmentAction(
        private val environment: ConnektScriptEnvironment
    ) : AnAction("Select '${environment.name}'", "", AllIcons.FileTypes.Json) {
        override fun actionPerformed(e: AnActionEvent) {
            // Stores only the environment's name; nothing happens if the event carries no script.
            e.getConnektScript()?.envSelection = EnvSelection.Selected(environment.name)
        }
    }

    /**
     * A single object is reused in every menu build.
     */
    private object DontUseEnvironmentAction : AnAction("Don't Use Environment", "", AllIcons.General.Close) {
        override fun actionPerformed(e: AnActionEvent) {
            e.getConnektScript()?.envSelection = EnvSelection.None
        }
    }

}
