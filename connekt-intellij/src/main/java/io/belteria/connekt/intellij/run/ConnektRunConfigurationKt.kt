/*
 * Adds helpers that turn the configured script path into an NIO path and then into a virtual file,
 * and that check the run strategy before a launch.
 */
@file:JvmName("ConnektRunConfigurationKt")

package io.belteria.connekt.intellij.run

import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.openapi.util.io.toNioPathOrNull
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.refreshAndFindVirtualFile

import java.nio.file.Path

fun ConnektRunConfiguration.getScriptFileNioPath(): Path? {
    return scriptFilePath?.toNioPathOrNull()
}

fun ConnektRunConfiguration.getScriptVirtualFile(): VirtualFile? {
    // Refreshing the file system first lets a script created outside the IDE be found, and a null
    // or unparsable path gives null.
    return getScriptFileNioPath()?.refreshAndFindVirtualFile()
}

internal fun ScriptRunStrategy.checkSettings() {
    when (this) {
        is ScriptRunStrategy.SingleDeclaration -> {
            when (val coordinates = coordinates) {
                is DeclarationCoordinates.OrderNumber -> {
                    // Numbering starts at 1, so an order number of 0 or any negative value is
                    // rejected.
                    if (coordinates.number < 1) {
                        throw RuntimeConfigurationError("Request number can't be less than 1")
                    }
                }

                is DeclarationCoordinates.Name -> {
                    if (coordinates.name.isBlank()) {
                        throw RuntimeConfigurationError("Request name can't be blank")
                    }
                }
            }
        }
        ScriptRunStrategy.WholeFile -> {}
    }
}
