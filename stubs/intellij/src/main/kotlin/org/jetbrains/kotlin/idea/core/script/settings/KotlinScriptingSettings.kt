// Stand-in for the Kotlin plugin's K1 scripting settings: per-definition order and auto-reload.
package org.jetbrains.kotlin.idea.core.script.settings

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinition

@Service(Service.Level.PROJECT)
class KotlinScriptingSettings {
    private val orders = ConcurrentHashMap<String, Int>()

    fun setOrder(scriptDefinition: ScriptDefinition, order: Int) {
        orders[scriptDefinition.definitionId] = order
    }

    fun getScriptDefinitionOrder(scriptDefinition: ScriptDefinition): Int? = orders[scriptDefinition.definitionId]

    /**
     * The flag is dropped in this stub, while the plugin stores it per definition.
     */
    fun setAutoReloadConfigurations(scriptDefinition: ScriptDefinition, autoReload: Boolean) {}

    companion object {
        fun getInstance(project: Project): KotlinScriptingSettings = project.service()
    }
}
