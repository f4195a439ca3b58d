// Stand-in for IntelliJ's ExecutionConsole, ConsoleView, ConsoleViewContentType and RunContentDescriptor: the console of a run and what the run window shows.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import java.awt.Color
import java.awt.Font
import javax.swing.JComponent

interface ExecutionConsole : Disposable {
    val component: JComponent
}

interface ConsoleView : ExecutionConsole {
    fun print(text: String, contentType: ConsoleViewContentType)
    fun attachToProcess(processHandler: ProcessHandler)
}

open class ConsoleViewContentType(private val name: String, val attributes: TextAttributes) {
    override fun toString() = name

    companion object {
        @JvmField
        val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", TextAttributes())

        @JvmField
        val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", TextAttributes(Color.RED, null, null, null, Font.PLAIN))

        @JvmField
        val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT", TextAttributes())

        @JvmStatic
        fun getConsoleViewType(processOutputType: Key<*>): ConsoleViewContentType = when (processOutputType) {
            ProcessOutputTypes.STDERR -> ERROR_OUTPUT
            ProcessOutputTypes.SYSTEM -> SYSTEM_OUTPUT
            else -> NORMAL_OUTPUT
        }
    }
}

open class RunContentDescriptor(
    val executionConsole: ExecutionConsole?,
    val processHandler: ProcessHandler,
    val component: JComponent?,
    val displayName: String,
)
