package io.belteria.connekt.intellij.k2

import com.intellij.openapi.project.Project

import org.jetbrains.kotlin.idea.core.script.k1.ScriptDefinitionsManager
import org.jetbrains.kotlin.idea.core.script.k2.settings.ScriptDefinitionPersistentSettings
import org.jetbrains.kotlin.idea.core.script.v1.settings.KotlinScriptingSettingsStorage
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinition

/**
 * One variant per Kotlin plugin mode, chosen by ConnektScriptDefinitionSource.
 */
sealed interface Implementation {

    fun reloadDefinitionsFromSources()

    fun bumpScriptDefinitionPriority(connektScriptDefinition: ScriptDefinition)

    class K1(private val project: Project) : Implementation {
        override fun reloadDefinitionsFromSources() {
            ScriptDefinitionsManager.getInstance(project).reloadDefinitions()
        }

        override fun bumpScriptDefinitionPriority(connektScriptDefinition: ScriptDefinition) {
            val storage = KotlinScriptingSettingsStorage.getInstance(project)
            // -100 matches the order set on the definition itself.
            storage.setOrder(connektScriptDefinition, -100)
            storage.setAutoReloadConfigurations(connektScriptDefinition, true)
        }
    }

    class K2(private val project: Project) : Implementation {
        override fun reloadDefinitionsFromSources() {
        }

        override fun bumpScriptDefinitionPriority(connektScriptDefinition: ScriptDefinition) {
            val persistentSettings = ScriptDefinitionPersistentSettings.getInstance(project)
            val settings = persistentSettings.state.settings
            // Matched by definition id. With no stored setting for Connekt, the settings are left
            // unchanged.
            val connektSettings = settings.firstOrNull { it.definitionId == connektScriptDefinition.definitionId }
            if (connektSettings != null) {
                // Moves the Connekt definition setting to the front, keeping the others in order
                val newSettings = settings.sortedBy { if (it === connektSettings) -1 else 0 }
                // sortedBy is stable, so the list only differs when Connekt was not already first,
                // and settings are written only then.
                if (newSettings != settings) {
                    persistentSettings.setSettings(newSettings)
                }
            }
        }
    }
}
