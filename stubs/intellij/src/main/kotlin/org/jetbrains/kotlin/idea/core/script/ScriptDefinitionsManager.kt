// Stand-in for the Kotlin plugin's script definition loading (K1 manager, template loading): backed by standin.kotlin.ScriptDefinitions.
package org.jetbrains.kotlin.idea.core.script

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.io.File
import kotlin.script.experimental.host.ScriptingHostConfiguration
import kotlin.script.experimental.host.configurationDependencies
import kotlin.script.experimental.jvm.JvmDependency
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinition
import standin.kotlin.ScriptDefinitions

@Service(Service.Level.PROJECT)
class ScriptDefinitionsManager(private val project: Project) {
    fun reloadDefinitions() {
        ScriptDefinitions.getInstance(project).reload()
    }

    companion object {
        fun getInstance(project: Project): ScriptDefinitionsManager = project.service()
    }
}

/** Definitions of the template classes [templateClassNames], loaded from [templateClasspath]. */
fun loadDefinitionsFromTemplates(
    templateClassNames: List<String>,
    templateClasspath: List<File>,
    baseHostConfiguration: ScriptingHostConfiguration,
): List<ScriptDefinition> {
    val loader = ScriptDefinitions.classLoader(templateClasspath)
    val hostConfiguration = ScriptingHostConfiguration(baseHostConfiguration) {
        configurationDependencies(JvmDependency(templateClasspath))
    }
    return templateClassNames.mapNotNull { name ->
        runCatching { ScriptDefinition.FromTemplate(hostConfiguration, loader.loadClass(name).kotlin, ScriptDefinition::class) }
            .onFailure { ScriptDefinitions.log.warn("Cannot load script template $name from $templateClasspath", it) }
            .getOrNull()
    }
}
