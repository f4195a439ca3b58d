// Stand-in for IntelliJ's ExecutionConsole, ConsoleView, ConsoleViewContentType and RunContentDescriptor: the console of a run and what the run window shows.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Key
import javax.swing.JComponent

interface ExecutionConsole {
    val component: JComponent
}

interface ConsoleView : ExecutionConsole {
    fun print(text: String, contentType: ConsoleViewContentType)
    fun attachToProcess(processHandler: ProcessHandler)
}

class ConsoleViewContentType(name: String, attributes: TextAttributes) {
    companion object {
        /**
         * All three types carry empty TextAttributes and drop their name in this stub, so console
         * text gets no colour, unlike IntelliJ, whose types take colours from console colour keys.
         */
        val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT", TextAttributes())
        val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT", TextAttributes())
        val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT", TextAttributes())

        fun getConsoleViewType(processOutputType: Key<*>): ConsoleViewContentType = when (processOutputType) {
            ProcessOutputTypes.STDERR -> ERROR_OUTPUT
            ProcessOutputTypes.SYSTEM -> SYSTEM_OUTPUT
            else -> NORMAL_OUTPUT
        }
    }
}

class RunContentDescriptor(val executionConsole: ExecutionConsole?, val processHandler: ProcessHandler, val displayName: String)
