package io.belteria.connekt.intellij.k2

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project

import io.belteria.connekt.intellij.run.ConnektScriptRunUtils

import java.io.File
import java.util.concurrent.atomic.AtomicReference

import kotlin.script.experimental.api.dependencies
import kotlin.script.experimental.api.ide
import kotlin.script.experimental.api.with
import kotlin.script.experimental.host.ScriptingHostConfiguration
import kotlin.script.experimental.jvm.JvmDependency
import kotlin.script.experimental.jvm.defaultJvmScriptingHostConfiguration

import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginMode
import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginModeProvider
import org.jetbrains.kotlin.idea.core.script.shared.definition.loadDefinitionsFromTemplates
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinition
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinitionsSource
import org.jetbrains.kotlin.scripting.definitions.getEnvironment

class ConnektScriptDefinitionSource(val project: Project) : ScriptDefinitionsSource {

    /**
     * The plugin mode is read once, when this source is created.
     */
    private val implementation: Implementation =
        when (KotlinPluginModeProvider.currentPluginMode) {
            KotlinPluginMode.K1 -> Implementation.K1(project)
            KotlinPluginMode.K2 -> Implementation.K2(project)
        }

    private val _definitions: AtomicReference<List<ScriptDefinition>?> = AtomicReference(listOf())

    private val initialized: AtomicReference<Boolean?> = AtomicReference(false)

    override val definitions: Sequence<ScriptDefinition>
        get() {
            initializeIfNeeded()
            return _definitions.get()?.asSequence() ?: emptySequence()
        }

    private fun initializeIfNeeded() {
        // Lock-free fast path. In unit test mode nothing is ever loaded, so definitions stay
        // empty.
        if (initialized.get() == true || ApplicationManager.getApplication().isUnitTestMode) return

        synchronized(this) {
            // Checked again under the lock so that only one thread loads the definition.
            if (initialized.get() == true) return

            val result = listOf(loadConnektScriptDefinition())
            // The list is stored before the flag is set, so a thread that sees the flag also sees
            // the list.
            _definitions.set(result)
            initialized.set(true)

            result.forEach {
                implementation.bumpScriptDefinitionPriority(it)
            }

            val project = project
            // Reloading waits until indexing has finished.
            DumbService.getInstance(project).runWhenSmart {
                implementation.reloadDefinitionsFromSources()
            }
        }
    }

    /**
     * Loads the Connekt script definition from the runner jars and adds those jars as IDE dependencies.
     */
    private fun loadConnektScriptDefinition(): ScriptDefinition {

        val probablyConnektJars = ConnektScriptRunUtils.getConnektRunnerJars()

        val hostConfiguration = ScriptingHostConfiguration(defaultJvmScriptingHostConfiguration) {
            // Falls back to the base directory's canonical path when basePath is null; the root is
            // null if neither exists.
            getEnvironment({ mapOf("projectRoot" to (project.basePath ?: project.baseDir.canonicalPath)?.let(::File)) })
        }

        val definitionFromClassPath =
            loadDefinitionsFromTemplates(
                listOf("io.belteria.connekt.Connekt"),
                probablyConnektJars.map { it.toPath() },
                baseHostConfiguration = hostConfiguration
            ).first()

        val compilationConfiguration = definitionFromClassPath.compilationConfiguration.with {
            ide {
                dependencies.invoke(probablyConnektJars.map {
                    JvmDependency(it)
                })
            }
        }

        val result = ScriptDefinition.FromConfigurations(
            definitionFromClassPath.hostConfiguration,
            compilationConfiguration,
            definitionFromClassPath.evaluationConfiguration,
            definitionFromClassPath.defaultCompilerOptions
        )
        // Same value that K1 stores as this definition's order.
        result.order = -100
        return result
    }
}
