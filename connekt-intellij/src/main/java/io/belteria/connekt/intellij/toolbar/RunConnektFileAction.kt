/*
 * Runs every request in the current Connekt script by creating a temporary run configuration and
 * starting it at once. The configuration takes the script path, the script's selected environment
 * and the whole-file strategy.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.execution.RunManagerEx
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import io.belteria.connekt.intellij.ConnektMessages
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.run.ConnektRunConfiguration
import io.belteria.connekt.intellij.run.ScriptRunStrategy
import io.belteria.connekt.intellij.run.connektRunConfigurationType

class RunConnektFileAction : AnAction(
      ConnektMessages.message("action.io.belteria.connekt.run.file.text"),
      ConnektMessages.message("action.io.belteria.connekt.run.file.description"),
      AllIcons.Actions.RunAll
) {
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    /**
     * The button shows only when the event context resolves to a Connekt script.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible =
            e.getConnektScript() != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val script = e.getConnektScript() ?: return
        val runManager = RunManagerEx.getInstanceEx(project)

        val fileName = script.ktFile.name
        // Example: "users.connekt.kts" becomes "All in users". A name without that suffix is used
        // as is.
        val configurationName = "All in ${fileName.removeSuffix(".connekt.kts")}"

        val configuration = runManager.createConfiguration(
            configurationName,
            connektRunConfigurationType()
        )
        // Marked temporary before it is added, so the run manager keeps it as an ad hoc run rather
        // than a saved configuration.
        configuration.isTemporary = true
        runManager.addConfiguration(configuration)
        // This cast relies on connektRunConfigurationType producing ConnektRunConfiguration
        // instances.
        val connektConfiguration = configuration.configuration as ConnektRunConfiguration
        connektConfiguration.scriptFilePath = script.ktFile.virtualFile.path
        connektConfiguration.environment = script.environmentName
        // WholeFile runs the entire script rather than a single request.
        connektConfiguration.runStrategy = ScriptRunStrategy.WholeFile

        ExecutionUtil.runConfiguration(configuration, DefaultRunExecutor.getRunExecutorInstance())
    }

    companion object {
        /**
         * The editor toolbar looks this action up by this same id.
         */
        const val ID = "connekt.run.file"
    }
}
