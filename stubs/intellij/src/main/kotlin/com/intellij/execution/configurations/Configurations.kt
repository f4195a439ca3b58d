// Stand-in for IntelliJ's run configuration types and factories: ConfigurationType, ConfigurationFactory, SimpleConfigurationType, ConfigurationTypeUtil, RunConfigurationOptions, LocatableRunConfigurationOptions, RuntimeConfigurationException/Error, WithoutOwnBeforeRunSteps, SearchScopeProvidingRunProfile, RunProfileState.
package com.intellij.execution.configurations

import com.intellij.execution.ExecutionResult
import com.intellij.execution.Executor
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.Icon

interface ConfigurationType {
    fun getDisplayName(): String
}

abstract class ConfigurationFactory {
    abstract fun getType(): ConfigurationType
    abstract fun createTemplateConfiguration(project: Project): RunConfiguration
    open fun getOptionsClass(): Class<out BaseState>? = null
}

/** A configuration type that is its own single factory. */
abstract class SimpleConfigurationType protected constructor(id: String, private val name: String, description: String, icon: NotNullLazyValue<out Icon>) :
    ConfigurationFactory(), ConfigurationType {
    /**
     * The id, description and icon passed in are dropped, and there is no getId; IntelliJ's
     * SimpleConfigurationType keeps and returns them.
     */
    override fun getType(): ConfigurationType = this
    override fun getDisplayName() = name
}

object ConfigurationTypeUtil {
    fun <T : ConfigurationType> findConfigurationType(configurationTypeClass: Class<T>): T =
        ExtensionPointName<ConfigurationType>("com.intellij.configurationType").findExtensionOrFail(configurationTypeClass)
}

open class RunConfigurationOptions : BaseState()

open class LocatableRunConfigurationOptions : RunConfigurationOptions()

open class RuntimeConfigurationException(message: String?) : ConfigurationException(message)

class RuntimeConfigurationError(message: String?) : RuntimeConfigurationException(message)

interface WithoutOwnBeforeRunSteps

interface SearchScopeProvidingRunProfile : RunProfile {
    fun getSearchScope(): GlobalSearchScope?
}

interface RunProfileState {
    fun execute(executor: Executor, runner: ProgramRunner<*>): ExecutionResult?
}
