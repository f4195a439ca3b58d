/*
 * Stores an environment choice as a persisted enum plus an optional name, and converts it back
 * into an EnvSelection.
 */
package io.belteria.connekt.intellij.script

import com.intellij.openapi.components.BaseState

class EnvSelectionState : BaseState() {
    /**
     * New state defaults to SelectBeforeStart.
     */
    var type: Type by enum(Type.SelectBeforeStart)
    var value: String? by string()

    fun toEnvSelection(): EnvSelection {
        return when (type) {
            // A Select type with no stored value yields Selected with an empty name.
            Type.Select -> EnvSelection.Selected(value.orEmpty())
            Type.None -> EnvSelection.None
            Type.SelectBeforeStart -> EnvSelection.SelectBeforeStart
        }
    }

    enum class Type {
        Select,
        None,
        SelectBeforeStart,
    }
}
