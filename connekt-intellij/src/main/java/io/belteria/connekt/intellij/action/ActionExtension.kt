/*
 * Reads the PSI file from an action event and converts it to a Connekt script; the writability
 * check is true only when a script exists and its Kotlin file is writable.
 */
package io.belteria.connekt.intellij.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.toConnektScript

fun AnActionEvent.getConnektScript(): ConnektScript? {
    val file = this.getData(PlatformDataKeys.PSI_FILE)
    return file?.toConnektScript()
}

fun AnActionEvent.hasWritableConnektScriptInContext(): Boolean = getConnektScript()?.ktFile?.isWritable == true
