/*
 * Models an environment choice as named, none or choose-before-start, and asSelected yields null
 * unless the choice is Selected.
 */
package io.belteria.connekt.intellij.script

sealed interface EnvSelection {
    fun asSelected(): Selected? = this as? Selected

    class Selected(val name: String) : EnvSelection
    object None : EnvSelection
    object SelectBeforeStart : EnvSelection
}
