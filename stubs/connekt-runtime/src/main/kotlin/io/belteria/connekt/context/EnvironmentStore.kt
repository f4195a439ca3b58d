// Stand-in for the Connekt runtime's environment store: `val host: String by env` reads the selected environment.
package io.belteria.connekt.context

import com.google.gson.JsonParser
import java.io.File
import kotlin.reflect.KProperty

/** Values of environment [envName] from `connekt.env.json` merged with `connekt.private.env.json` (private wins) in [folder]. */
class EnvironmentStore internal constructor(private val folder: File, private val envName: String?) {
    private val values: Map<String, String> by lazy { load() }

    operator fun getValue(thisRef: Any?, property: KProperty<*>): String = get(property.name)

    operator fun get(name: String): String = values[name] ?: error(
        if (envName == null) "Environment variable '$name' cannot be read: no environment is selected (--env-name)"
        else "Environment variable '$name' is not defined in environment '$envName' ($FILES in $folder)"
    )

    private fun load(): Map<String, String> {
        if (envName == null) return emptyMap()
        var found = false
        val result = linkedMapOf<String, String>()
        for (name in listOf("connekt.env.json", "connekt.private.env.json")) {
            val file = File(folder, name).takeIf { it.isFile } ?: continue
            val env = runCatching { JsonParser.parseString(file.readText()).asJsonObject }
                .getOrElse { throw IllegalStateException("Cannot read $file: ${it.message}", it) }
                .get(envName)?.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            found = true
            env.entrySet().forEach { (key, value) -> result[key] = if (value.isJsonPrimitive) value.asString else value.toString() }
        }
        check(found) { "Environment '$envName' is not defined ($FILES in $folder)" }
        return result
    }

    private companion object {
        const val FILES = "connekt.env.json, connekt.private.env.json"
    }
}
