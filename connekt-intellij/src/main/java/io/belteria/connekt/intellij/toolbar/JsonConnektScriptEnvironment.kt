/*
 * Turns one JSON property into an environment: the property name is the environment name, and the
 * names inside its object value are the keys.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.json.psi.JsonObject
import com.intellij.json.psi.JsonProperty
import com.intellij.pom.Navigatable
import com.intellij.psi.createSmartPointer

internal class JsonConnektScriptEnvironment(jsonProperty: JsonProperty) : ConnektScriptEnvironment {

    private val jsonPropertyPointer = jsonProperty.createSmartPointer()

    override val name: String = jsonProperty.name

    /**
     * The pointer is resolved once, at construction.
     */
    override val navigatable: Navigatable? = jsonPropertyPointer.element

    /**
     * Example: "dev": {"host": 1, "port": 2} gives keys {host, port}. A value that is not an
     * object gives an empty set.
     */
    override val keys: Set<String> = (jsonProperty.value as? JsonObject)?.propertyList?.map { it.name }?.toSet() ?: emptySet()
}
