/*
 * Restarts code analysis of a Connekt script's Kotlin file whenever an environment is selected for
 * it, so highlighting and inspections are recomputed against the new selection.
 */
package io.belteria.connekt.intellij.env

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.openapi.project.Project

import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.ConnektScriptListener

class CodeAnalyzerOnEnvironmentChangeRestarter(private val project: Project): ConnektScriptListener {
    override fun onEnvironmentSelected(script: ConnektScript) {
        val ktFile = script.ktFile
        DaemonCodeAnalyzer.getInstance(project).restart(ktFile)
    }
}
