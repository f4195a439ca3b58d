// Stand-in for IntelliJ's RunLineMarkerContributor (gutter run markers of PSI elements) and ExecutorAction (an action per executor running the configuration made from the context).
package com.intellij.execution.lineMarker

import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.execution.runners.ProgramRunner
import com.intellij.lang.LanguageExtension
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.psi.PsiElement
import javax.swing.Icon

abstract class RunLineMarkerContributor {
    abstract fun getInfo(element: PsiElement): Info?

    class Info(val icon: Icon?, vararg val actions: AnAction)

    companion object {
        val EXTENSION = LanguageExtension<RunLineMarkerContributor>("com.intellij.runLineMarkerContributor")
    }
}

class ExecutorAction private constructor(private val executor: Executor) : AnAction() {
    override fun update(e: AnActionEvent) {
        val settings = configuration(ConfigurationContext.getFromContext(e.dataContext))
        val runnable = settings != null && ProgramRunner.getRunner(executor.id, settings.configuration) != null
        e.presentation.isEnabledAndVisible = runnable
        if (runnable) e.presentation.text = "${executor.startActionText} '${settings!!.name}'"
    }

    override fun actionPerformed(e: AnActionEvent) {
        val context = ConfigurationContext.getFromContext(e.dataContext)
        val settings = configuration(context) ?: return
        val runManager = RunManager.getInstance(context.project)
        if (settings in runManager.allSettings) runManager.selectedConfiguration = settings else runManager.setTemporaryConfiguration(settings)
        ExecutionUtil.runConfiguration(settings, executor)
    }

    private fun configuration(context: ConfigurationContext): RunnerAndConfigurationSettings? = context.findExisting() ?: context.configuration

    companion object {
        /**
         * The order argument is ignored in this stub, so every executor gets one action for the
         * context's configuration, while IntelliJ passes order on to each action it creates.
         */
        fun getActions(order: Int): Array<AnAction> = Executor.EXECUTOR_EXTENSION_NAME.extensionList.map { ExecutorAction(it) }.toTypedArray()
    }
}
