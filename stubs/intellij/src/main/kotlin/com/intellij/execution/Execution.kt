// Stand-in for IntelliJ's execution basics: ExecutionException, CantRunException, ExecutionResult, Executor, RunnerAndConfigurationSettings, RunManagerEx, RunManagerListener, Location, PsiLocation, CommonJavaRunConfigurationParameters.
package com.intellij.execution

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.util.messages.Topic
import java.util.EventListener

open class ExecutionException(message: String?, cause: Throwable? = null) : Exception(message, cause)

class CantRunException(message: String?) : ExecutionException(message)

interface ExecutionResult {
    val executionConsole: ExecutionConsole?
    val processHandler: ProcessHandler
}

class DefaultExecutionResult(override val executionConsole: ExecutionConsole?, override val processHandler: ProcessHandler) : ExecutionResult

/** A way to start configurations (Run, Debug), registered by the executor extension point. */
abstract class Executor {
    abstract val id: String
    abstract val startActionText: String

    companion object {
        val EXECUTOR_EXTENSION_NAME = ExtensionPointName<Executor>("com.intellij.executor")
    }
}

interface RunnerAndConfigurationSettings {
    val configuration: RunConfiguration
    val factory: ConfigurationFactory
    val type: ConfigurationType
    var name: String
    var isTemporary: Boolean
}

abstract class RunManagerEx : RunManager() {
    companion object {
        fun getInstanceEx(project: Project) = getInstance(project) as RunManagerEx
    }
}

interface RunManagerListener : EventListener {
    fun runConfigurationSelected(settings: RunnerAndConfigurationSettings?) {}

    companion object {
        @JvmField
        @Topic.ProjectLevel
        val TOPIC = Topic("RunManager", RunManagerListener::class.java, Topic.BroadcastDirection.NONE)
    }
}

/** The PSI element a configuration is created from. */
abstract class Location<E : PsiElement> {
    abstract val psiElement: E
    abstract val project: Project

    companion object {
        val DATA_KEY: DataKey<Location<*>> = DataKey.create("Location")
    }
}

class PsiLocation<E : PsiElement>(override val psiElement: E) : Location<E>() {
    override val project: Project get() = psiElement.project
}

/**
 * This stub is an empty marker, while IntelliJ's interface declares the VM parameters, JRE and
 * related accessors.
 */
interface CommonJavaRunConfigurationParameters
