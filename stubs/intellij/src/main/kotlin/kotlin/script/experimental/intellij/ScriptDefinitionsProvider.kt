// Stand-in for the Kotlin plugin's ScriptDefinitionsProvider extension: template classes and classpath of script definitions.
package kotlin.script.experimental.intellij

import com.intellij.openapi.extensions.ExtensionPointName
import java.io.File
import kotlin.script.experimental.host.ScriptDefinition
import kotlin.script.experimental.host.ScriptingHostConfiguration

interface ScriptDefinitionsProvider {
    val id: String

    fun getDefinitionClasses(): Iterable<String>

    fun getDefinitionsClassPath(): Iterable<File>

    fun useDiscovery(): Boolean

    fun provideDefinitions(baseHostConfiguration: ScriptingHostConfiguration, loadedScriptDefinitions: List<ScriptDefinition>): Iterable<ScriptDefinition> =
        loadedScriptDefinitions

    companion object {
        val EP_NAME = ExtensionPointName<ScriptDefinitionsProvider>("org.jetbrains.kotlin.scriptDefinitionsProvider")
    }
}
