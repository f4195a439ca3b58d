/*
 * Where a new script is placed: among scratch files or inside the project.
 */
package io.belteria.connekt.intellij.action

enum class ScriptLocation {
    SCRATCHES, PROJECT
}
