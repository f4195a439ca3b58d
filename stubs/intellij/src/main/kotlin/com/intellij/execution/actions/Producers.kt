// Stand-in for IntelliJ's ConfigurationContext, ConfigurationFromContext, RunConfigurationProducer and LazyRunConfigurationProducer: run configurations made from a PSI location.
package com.intellij.execution.actions

import com.intellij.execution.Location
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

/** The location (the gutter's PSI element) configurations are made from. */
class ConfigurationContext private constructor(dataContext: DataContext) {
    val location: Location<*>? = dataContext.getData(Location.DATA_KEY)
    val project: Project = dataContext.getData(CommonDataKeys.PROJECT)!!

    /** What the first producer that applies makes here. */
    val configuration: RunnerAndConfigurationSettings? by lazy {
        // The first producer that gives a configuration wins, and shouldReplace is never
        // consulted; IntelliJ compares the candidates with it to choose one.
        RunConfigurationProducer.EP_NAME.extensionList.firstNotNullOfOrNull { it.createConfigurationFromContext(this) }
    }

    fun findExisting(): RunnerAndConfigurationSettings? =
        RunConfigurationProducer.EP_NAME.extensionList.firstNotNullOfOrNull { it.findExistingConfiguration(this) }

    companion object {
        fun getFromContext(dataContext: DataContext) = ConfigurationContext(dataContext)
    }
}

abstract class ConfigurationFromContext

abstract class RunConfigurationProducer<T : RunConfiguration> {
    abstract fun getConfigurationFactory(): ConfigurationFactory

    protected abstract fun setupConfigurationFromContext(configuration: T, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean

    abstract fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean

    open fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext) = false

    @Suppress("UNCHECKED_CAST")
    fun createConfigurationFromContext(context: ConfigurationContext): RunnerAndConfigurationSettings? {
        val location = context.location ?: return null
        val settings = RunManager.getInstance(context.project).createConfiguration("", getConfigurationFactory())
        // The settings come back directly, not wrapped in a ConfigurationFromContext as IntelliJ's
        // producer returns them.
        return settings.takeIf { setupConfigurationFromContext(it.configuration as T, context, Ref(location.psiElement)) }
    }

    @Suppress("UNCHECKED_CAST")
    fun findExistingConfiguration(context: ConfigurationContext): RunnerAndConfigurationSettings? =
        RunManager.getInstance(context.project).allSettings.firstOrNull {
            it.factory == getConfigurationFactory() && isConfigurationFromContext(it.configuration as T, context)
        }

    companion object {
        val EP_NAME = ExtensionPointName<RunConfigurationProducer<*>>("com.intellij.runConfigurationProducer")
    }
}

abstract class LazyRunConfigurationProducer<T : RunConfiguration> : RunConfigurationProducer<T>()
