// Stand-in for IntelliJ's ExecutionEnvironment (what one run is made of), ProgramRunner (runs a profile for an executor) and ExecutionUtil.
package com.intellij.execution.runners

import com.intellij.execution.ExecutionException
import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunProfile
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import standin.run.Runs

class ExecutionEnvironment(val executor: Executor, val runner: ProgramRunner<*>, val runProfile: RunProfile, val project: Project)

interface ProgramRunner<Settings> {
    fun getRunnerId(): String

    fun canRun(executorId: String, profile: RunProfile): Boolean

    @Throws(ExecutionException::class)
    fun execute(environment: ExecutionEnvironment)

    companion object {
        fun getRunner(executorId: String, profile: RunProfile): ProgramRunner<*>? =
            ExtensionPointName<ProgramRunner<*>>("com.intellij.programRunner").extensionList.firstOrNull { it.canRun(executorId, profile) }
    }
}

object ExecutionUtil {
    fun runConfiguration(configuration: RunnerAndConfigurationSettings, executor: Executor) = Runs.run(configuration, executor)
}
