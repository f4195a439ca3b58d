/*
 * Converts an EnvSelection into its persisted form, a type tag plus a value. Only Selected stores
 * its name; None and SelectBeforeStart store null.
 */
@file:JvmName("ConnektScriptStateManagerKt")

package io.belteria.connekt.intellij.script

fun EnvSelection.toEnvSelectionState(): EnvSelectionState {
    return EnvSelectionState().also { state ->
        when (this) {
            EnvSelection.None -> {
                state.type = EnvSelectionState.Type.None
                state.value = null
            }

            is EnvSelection.Selected -> {
                state.type = EnvSelectionState.Type.Select
                state.value = this.name
            }

            EnvSelection.SelectBeforeStart -> {
                state.type = EnvSelectionState.Type.SelectBeforeStart
                state.value = null
            }
        }
    }
}
