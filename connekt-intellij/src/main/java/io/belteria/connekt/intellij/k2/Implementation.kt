/*
 * Adapts the priority bump and the definition reload to the K1 or K2 Kotlin plugin mode. K1 stores
 * order -100 and automatic configuration reloading for the definition in the scripting settings.
 * K2 instead moves the definition's stored setting to the front of the persistent settings list.
 */
package io.belteria.connekt.intellij.k2

import com.intellij.openapi.project.Project

import org.jetbrains.kotlin.idea.core.script.ScriptDefinitionsManager
import org.jetbrains.kotlin.idea.core.script.k2.K2ScriptDefinitionProvider
import org.jetbrains.kotlin.idea.core.script.k2.ScriptDefinitionPersistentSettings
import org.jetbrains.kotlin.idea.core.script.settings.KotlinScriptingSettings
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinition

internal sealed interface Implementation {

    fun reloadDefinitionsFromSources()

    fun bumpScriptDefinitionPriority(connektScriptDefinition: ScriptDefinition)

    class K1(private val project: Project) : Implementation {
        override fun reloadDefinitionsFromSources() {
            ScriptDefinitionsManager.getInstance(project).reloadDefinitions()
        }

        override fun bumpScriptDefinitionPriority(connektScriptDefinition: ScriptDefinition) {
            KotlinScriptingSettings.getInstance(project).also {
                it.setOrder(connektScriptDefinition, -100)
                it.setAutoReloadConfigurations(connektScriptDefinition, true)
            }
        }
    }

    class K2(private val project: Project) : Implementation {
        override fun reloadDefinitionsFromSources() {
            K2ScriptDefinitionProvider.getInstance(project).reloadDefinitionsFromSources()
        }

        override fun bumpScriptDefinitionPriority(connektScriptDefinition: ScriptDefinition) {
            val persistentSettings = ScriptDefinitionPersistentSettings.getInstance(project)
            val settings =
                persistentSettings.state.settings
            // If no stored setting has this definition's id, the settings are left unchanged.
            val setting = settings.find { it.definitionId == connektScriptDefinition.definitionId }
                ?: return
            // `sortedBy` is stable, so only the match moves: for [A, C, B] with C matched, the
            // keys are [0, -1, 0] and the result is [C, A, B].
            val orderedSettings = settings.sortedBy { if (it === setting) -1 else 0 }
            // Compares the lists by content, so the settings are written only when the match was
            // not already first.
            if (orderedSettings != settings) {
                persistentSettings.setSettings(orderedSettings)
            }
        }
    }
}
