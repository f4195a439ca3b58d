/*
 * Turns typed options into evaluator command-line flags, appending each one to the JavaParameters
 * program argument list in call order. ExecutionMode names and selected environment names are
 * passed through unchanged as flag values.
 */
package io.belteria.connekt.intellij.cli

import com.intellij.execution.configurations.CompositeParameterTargetedValue
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.ParametersList

import io.belteria.connekt.intellij.script.EnvSelection

class ConnektParametersBuilder(private val paramsList: ParametersList) {
    fun script(scriptPath: String) {
        // The path is a separate targeted part, so the platform can map it for the place where the
        // command runs, while the prefix stays as written.
        val value = CompositeParameterTargetedValue()
            .addLocalPart("--script=")
            .addPathPart(scriptPath)
        paramsList.add(value)
    }

    fun executionMode(executionMode: ExecutionMode) {
        paramsList.add("--execution-mode", executionMode.name)
    }

    fun debugLog(value: Boolean) {
        // A false value adds nothing.
        if (value) {
            paramsList.add("--debug-log")
        }
    }

    fun compilationCache(value: Boolean) {
        // One of the two flags is always emitted, so the cache choice is stated explicitly either
        // way.
        paramsList.add(if (value) "--compilation-cache" else "--no-compilation-cache")
    }

    fun requestNumber(number: Int) {
        paramsList.add("--request-number", number.toString())
    }

    fun requestName(name: String) {
        paramsList.add("--request-name", name)
    }

    fun env(name: String) {
        paramsList.add("--env-name", name)
    }

    fun enableKotlinPowerAssert() {
        paramsList.add("--kotlin-power-assert")
    }

    fun outputFormat(format: String) {
        paramsList.addAll("--output", format)
    }

    fun version() {
        paramsList.add("--version")
    }
}

fun ConnektParametersBuilder.env(envSelection: EnvSelection) {
    when (envSelection) {
        // No environment name is passed when none is selected or when the choice is left until
        // start time.
        EnvSelection.None, EnvSelection.SelectBeforeStart -> return
        is EnvSelection.Selected -> env(envSelection.name)
    }
}

fun JavaParameters.connektParams(build: ConnektParametersBuilder.() -> Unit) {
    val paramsList = programParametersList
    ConnektParametersBuilder(paramsList).apply(build)
}
