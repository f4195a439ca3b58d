// Stand-in for IntelliJ's DefaultRunExecutor and DefaultDebugExecutor: the Run and Debug executors.
package com.intellij.execution.executors

import com.intellij.execution.Executor

class DefaultRunExecutor : Executor() {
    override val id get() = EXECUTOR_ID
    override val startActionText get() = "Run"

    companion object {
        const val EXECUTOR_ID = "Run"

        fun getRunExecutorInstance(): Executor = Executor.EXECUTOR_EXTENSION_NAME.extensionList.first { it.id == EXECUTOR_ID }
    }
}

class DefaultDebugExecutor : Executor() {
    override val id get() = EXECUTOR_ID
    override val startActionText get() = "Debug"

    companion object {
        const val EXECUTOR_ID = "Debug"
    }
}
