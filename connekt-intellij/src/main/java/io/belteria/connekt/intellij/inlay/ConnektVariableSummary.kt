package io.belteria.connekt.intellij.inlay

/**
 * Lightweight preview of a Connekt variable value.
 */
sealed interface ConnektVariableSummary {
    object Empty : ConnektVariableSummary

    data class Primitive(val display: String, val truncated: Boolean) : ConnektVariableSummary

    object Composite : ConnektVariableSummary
}
