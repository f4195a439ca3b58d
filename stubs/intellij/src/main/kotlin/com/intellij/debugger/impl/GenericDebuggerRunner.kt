// Stand-in for IntelliJ's GenericDebuggerRunner: runs a Java configuration with a JDWP agent a debugger can attach to.
package com.intellij.debugger.impl

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.DefaultDebugExecutor
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import standin.run.Runs

open class GenericDebuggerRunner : ProgramRunner<Any> {
    override fun getRunnerId() = "Debug"

    override fun canRun(executorId: String, profile: RunProfile) =
        executorId == DefaultDebugExecutor.EXECUTOR_ID && profile is RunConfiguration

    override fun execute(environment: ExecutionEnvironment) = Runs.start(environment, true)
}
