// Stand-in for the Kotlin plugin's K2 script definitions: the provider's reload and the persistent per-definition settings, whose order is the definitions' priority.
package org.jetbrains.kotlin.idea.core.script.k2

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import standin.kotlin.ScriptDefinitions

@Service(Service.Level.PROJECT)
class K2ScriptDefinitionProvider(private val project: Project) {
    fun reloadDefinitionsFromSources() {
        ScriptDefinitions.getInstance(project).reload()
    }

    companion object {
        fun getInstance(project: Project): K2ScriptDefinitionProvider = project.service()
    }
}

data class ScriptDefinitionSetting(val definitionId: String)

data class DefinitionSettingsState(val settings: List<ScriptDefinitionSetting> = emptyList())

@Service(Service.Level.PROJECT)
class ScriptDefinitionPersistentSettings {
    @Volatile
    var state = DefinitionSettingsState()
        private set

    fun setSettings(settings: List<ScriptDefinitionSetting>) {
        state = DefinitionSettingsState(settings)
    }

    companion object {
        fun getInstance(project: Project): ScriptDefinitionPersistentSettings = project.service()
    }
}
