/*
 * Pairs per-name summaries with optional expiry times in epoch milliseconds.
 */
package io.belteria.connekt.intellij.inlay

class ConnektVariables(
    val summaries: Map<String, ConnektVariableSummary>,
    private val expirations: Map<String, Long>,
) {
    fun isExpired(name: String, now: Long = System.currentTimeMillis()): Boolean {
        val expiresAt = expirations[name] ?: return false
        // A name with no expiry never expires. At exactly expiresAt, the value still counts as
        // live.
        return now > expiresAt
    }

    fun expiresAt(name: String): Long? = expirations[name]

    companion object {
        val EMPTY = ConnektVariables(emptyMap(), emptyMap())
    }
}
