// Stand-in for IntelliJ's OSProcessHandler (starts a command line and reports its output line by line) and ConsoleHighlighter (console colour keys).
package com.intellij.execution.process

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.util.io.BaseOutputReader

class OSProcessHandler(commandLine: GeneralCommandLine) :
    BaseOSProcessHandler(commandLine.createProcess(), commandLine.commandLineString, Charsets.UTF_8) {
    override fun readerOptions(): BaseOutputReader.Options = BaseOutputReader.Options.BLOCKING
}

object ConsoleHighlighter {
    val BLUE = TextAttributesKey.createTextAttributesKey("CONSOLE_BLUE_OUTPUT")
    val GREEN = TextAttributesKey.createTextAttributesKey("CONSOLE_GREEN_OUTPUT")
}
