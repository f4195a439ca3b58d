package io.belteria.connekt.intellij.script

import com.intellij.openapi.application.ApplicationManager
import io.belteria.connekt.intellij.run.ConnektScriptRunUtils
import java.io.File
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.dependenciesSources
import kotlin.script.experimental.api.ide
import kotlin.script.experimental.api.with
import kotlin.script.experimental.host.ScriptDefinition
import kotlin.script.experimental.host.ScriptingHostConfiguration
import kotlin.script.experimental.intellij.ScriptDefinitionsProvider
import kotlin.script.experimental.jvm.JvmDependency

/**
 * This class is automatically detected by Kotlin IDE plugin and used
 * to provide ScriptDefinition for [Connekt] by their IDE-equivalent.
 * This allows Kotlin Support to provide code completion for Connekt scripts
 * inside IDE.
 */
class ConnektScriptDefinitionProvider : ScriptDefinitionsProvider {

    override val id: String = "connekt.kts"

    /**
     * In unit-test mode no definition class or classpath is offered, so test projects do not load
     * the Connekt runner jars.
     */
    override fun getDefinitionClasses(): Iterable<String> {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return emptyList()
        }
        return listOf("io.belteria.connekt.Connekt")
    }

    override fun getDefinitionsClassPath(): List<File> {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return emptyList()
        }
        return ConnektScriptRunUtils.connektRunnerJars
    }

    /**
     * Discovery is off, so Connekt definitions come only from the classes and classpath listed
     * here.
     */
    override fun useDiscovery(): Boolean {
        return false
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun provideDefinitions(
        baseHostConfiguration: ScriptingHostConfiguration,
        loadedScriptDefinitions: List<ScriptDefinition>
    ): Iterable<ScriptDefinition> {
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return emptyList()
        }
        // Exactly one definition is expected, the one built from the class listed above. Zero or
        // several throw IllegalArgumentException instead of patching an arbitrary one.
        require(loadedScriptDefinitions.size == 1) // should have 1 and exactly 1 definition here

        val patchedScriptDefinition: ScriptDefinition =
            configureLibSources(loadedScriptDefinitions.first())

        return listOf(patchedScriptDefinition)
    }

    /**
     * Attach Connekt script runner library sources
     * to dependencies of provided script definition
     */
    private fun configureLibSources(scriptDefinition: ScriptDefinition): ScriptDefinition {
        val patchedCompilationConfiguration: ScriptCompilationConfiguration =
            scriptDefinition.compilationConfiguration.with {
                ide {
                    // The runner jars used as classpath also serve as sources, so the IDE can show
                    // library code for Connekt scripts.
                    dependenciesSources(ConnektScriptRunUtils.connektRunnerJars.map { JvmDependency(it) })
                }
            }
        return scriptDefinition.copy(patchedCompilationConfiguration)
    }
}
