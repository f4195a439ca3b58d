/*
 * Lists the two run-mode choices, one per ScriptRunStrategy variant.
 */
package io.belteria.connekt.intellij.run

enum class ScriptRunStrategySelection {
    WHOLE_FILE,
    SINGLE_DECLARATION,
}
