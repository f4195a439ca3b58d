/*
 * Registers a debug runner that accepts only the default Debug executor with a Connekt run
 * configuration, and leaves the launch to the generic JVM debugger.
 */
package io.belteria.connekt.intellij.run

import com.intellij.debugger.impl.GenericDebuggerRunner
import com.intellij.execution.configurations.RunProfile
import com.intellij.execution.executors.DefaultDebugExecutor

class ConnektDebuggerRunner : GenericDebuggerRunner() {
    override fun canRun(executorId: String, profile: RunProfile) =
        DefaultDebugExecutor.EXECUTOR_ID == executorId && profile is ConnektRunConfiguration

    override fun getRunnerId() = "ConnektDebugRunner"
}
