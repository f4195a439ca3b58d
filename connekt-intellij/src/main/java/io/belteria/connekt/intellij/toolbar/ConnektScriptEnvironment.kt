/*
 * Describes a named environment, where it is defined, and its keys.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.pom.Navigatable

interface ConnektScriptEnvironment {
    val name: String
    val navigatable: Navigatable?
    val keys: Set<String>
}
