/*
 * Supplies one Kotlin script definition for Connekt scripts, built lazily the first time
 * `definitions` is read. It loads the definition from the `io.belteria.connekt.Connekt` template
 * found in the runner jars and adds those jars as IDE dependencies. It then has the mode-specific
 * `Implementation` raise the definition's priority and schedules a reload of all definitions once
 * indexing ends. In unit test mode nothing is loaded and the sequence stays empty.
 */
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
import kotlin.sequences.Sequence

import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginMode
import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginModeProvider
import org.jetbrains.kotlin.idea.core.script.loadDefinitionsFromTemplates
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinition
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinitionsSource
import org.jetbrains.kotlin.scripting.definitions.getEnvironment

class ConnektScriptDefinitionSource(val project: Project) : ScriptDefinitionsSource {

    /**
     * Chosen once, when the source is built, from the Kotlin plugin mode active at that time.
     */
    private val implementation = when (KotlinPluginModeProvider.currentPluginMode) {
        KotlinPluginMode.K1 -> Implementation.K1(project)
        KotlinPluginMode.K2 -> Implementation.K2(project)
    }

    private val _definitions = AtomicReference(emptyList<ScriptDefinition>())

    private val initialized = AtomicReference(false)

    private fun initializeIfNeeded() {
        // Double-checked: the unlocked read skips the lock after setup, and the second check
        // inside prevents two threads from both loading the definition.
        if (!initialized.get() && !ApplicationManager.getApplication().isUnitTestMode) {
            synchronized(this) {
                if (!initialized.get()) {
                    _definitions.set(listOf(loadConnektScriptDefinition()))
                    // Set before the priority bump and reload are requested, so a read of
                    // `definitions` from this thread during those steps returns the loaded list
                    // instead of loading again.
                    initialized.set(true)

                    for (definition in _definitions.get()) {
                        implementation.bumpScriptDefinitionPriority(definition)
                    }

                    // Reload all definitions from sources so the injected definition is picked up.
                    DumbService.getInstance(project).runWhenSmart { implementation.reloadDefinitionsFromSources() }
                }
            }
        }
    }

    override val definitions: Sequence<ScriptDefinition>
        get() {
            initializeIfNeeded()
            return _definitions.get()?.asSequence() ?: emptySequence()
        }

    private fun loadConnektScriptDefinition(): ScriptDefinition {
        val connektRunnerJars = ConnektScriptRunUtils.connektRunnerJars

        val hostConfiguration = ScriptingHostConfiguration(defaultJvmScriptingHostConfiguration) {
            getEnvironment {
                mapOf(
                    "projectRoot" to (project.basePath ?: project.baseDir.canonicalPath)?.let(::File)
                )
            }
        }

        val connektClassNames = listOf("io.belteria.connekt.Connekt")
        val definitionsFromTemplates =
            loadDefinitionsFromTemplates(
                connektClassNames,
                connektRunnerJars,
                hostConfiguration,
            )

        // Only one template class is passed, so only the first result is used; `first()` throws if
        // no definition was loaded.
        val connektDefinition = definitionsFromTemplates.first()
        // `with` builds a copy of the compilation configuration with the runner jars added as IDE
        // dependencies, which lets the editor resolve the DSL classes.
        val updatedCompilationConfiguration = connektDefinition.compilationConfiguration.with {
            ide {
                dependencies(connektRunnerJars.map { JvmDependency(it) })
            }
        }
        val result = ScriptDefinition.FromConfigurations(
            connektDefinition.hostConfiguration,
            updatedCompilationConfiguration,
            connektDefinition.evaluationConfiguration,
            connektDefinition.defaultCompilerOptions,
        )

        // The same order value, -100, that the K1 variant writes into the scripting settings.
        result.order = -100

        return result
    }
}
