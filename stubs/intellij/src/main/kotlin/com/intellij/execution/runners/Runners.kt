// Stand-in for IntelliJ's ExecutionEnvironment (what one run is made of), ProgramRunner (runs a profile for an executor) and ExecutionUtil.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import standin.run.Runs

class ExecutionEnvironment(
    val executor: Executor,
    val runner: ProgramRunner<*>,
    val runnerAndConfigurationSettings: RunnerAndConfigurationSettings,
    val project: Project,
) : UserDataHolderBase() {
    val runProfile: RunProfile get() = runnerAndConfigurationSettings.configuration
}

interface ProgramRunner<Settings> {
    fun getRunnerId(): String

    fun canRun(executorId: String, profile: RunProfile): Boolean

    @Throws(ExecutionException::class)
    fun execute(environment: ExecutionEnvironment)

    companion object {
        @JvmField
        val PROGRAM_RUNNER_EP = ExtensionPointName<ProgramRunner<*>>("com.intellij.programRunner")

        @JvmStatic
        fun getRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? =
            PROGRAM_RUNNER_EP.extensionList.firstOrNull { it.canRun(executorId, profile) }
    }
}

object ExecutionUtil {
    @JvmStatic
    fun runConfiguration(configuration: RunnerAndConfigurationSettings, executor: Executor) = Runs.run(configuration, executor)
}
