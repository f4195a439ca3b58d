// Stand-in for IntelliJ's ConfigurationContext, ConfigurationFromContext, RunConfigurationProducer and LazyRunConfigurationProducer: run configurations made from a PSI location.
package com.intellij.execution.actions

import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement

/** The location (from the data context, else the PSI element at the editor's caret) configurations are made from. */
class ConfigurationContext private constructor(val dataContext: DataContext, val place: String?) {
    val location: Location<*>? = dataContext.getData(Location.DATA_KEY) ?: run {
        val file = dataContext.getData(CommonDataKeys.PSI_FILE)
        val editor = dataContext.getData(CommonDataKeys.EDITOR)
        val element = if (file != null && editor != null) file.findElementAt(editor.caretModel.offset) else file
        element?.let { PsiLocation(it) }
    }
    val psiLocation: PsiElement? get() = location?.psiElement
    val module: Module? get() = location?.module
    val project: Project get() = location?.project ?: dataContext.getData(CommonDataKeys.PROJECT)!!

    /** What the registered producers make here, the preferred one first. */
    val configurationsFromContext: List<ConfigurationFromContext> by lazy {
        val list = ArrayList<ConfigurationFromContext>()
        if (location != null) for (producer in RunConfigurationProducer.EP_NAME.extensionList) {
            val made = producer.createConfigurationFromContext(this) ?: continue
            if (list.isNotEmpty() && producer.shouldReplace(made, list[0])) list.add(0, made) else list += made
        }
        list
    }

    val configuration: RunnerAndConfigurationSettings? get() = configurationsFromContext.firstOrNull()?.configurationSettings

    fun findExisting(): RunnerAndConfigurationSettings? =
        if (location == null) null else RunConfigurationProducer.EP_NAME.extensionList.firstNotNullOfOrNull { it.findExistingConfiguration(this) }

    companion object {
        @JvmStatic
        fun getFromContext(dataContext: DataContext, place: String?) = ConfigurationContext(dataContext, place)
    }
}

open class ConfigurationFromContext(
    val configurationProducer: RunConfigurationProducer<*>,
    val configurationSettings: RunnerAndConfigurationSettings,
    val sourceElement: PsiElement,
) {
    val configuration: RunConfiguration get() = configurationSettings.configuration
}

abstract class RunConfigurationProducer<T : RunConfiguration> {
    abstract fun getConfigurationFactory(): ConfigurationFactory

    protected abstract fun setupConfigurationFromContext(configuration: T, context: ConfigurationContext, sourceElement: Ref<PsiElement>): Boolean

    abstract fun isConfigurationFromContext(configuration: T, context: ConfigurationContext): Boolean

    open fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext) = false

    @Suppress("UNCHECKED_CAST")
    open fun createConfigurationFromContext(context: ConfigurationContext): ConfigurationFromContext? {
        val location = context.location ?: return null
        val settings = RunManager.getInstance(context.project).createConfiguration("", getConfigurationFactory())
        val sourceElement = Ref<PsiElement>(location.psiElement)
        if (!setupConfigurationFromContext(settings.configuration as T, context, sourceElement)) return null
        return ConfigurationFromContext(this, settings, sourceElement.get())
    }

    @Suppress("UNCHECKED_CAST")
    open fun findExistingConfiguration(context: ConfigurationContext): RunnerAndConfigurationSettings? =
        RunManager.getInstance(context.project).allSettings.firstOrNull {
            it.factory == getConfigurationFactory() && isConfigurationFromContext(it.configuration as T, context)
        }

    companion object {
        @JvmField
        val EP_NAME = ExtensionPointName<RunConfigurationProducer<*>>("com.intellij.runConfigurationProducer")
    }
}

abstract class LazyRunConfigurationProducer<T : RunConfiguration> : RunConfigurationProducer<T>()
