/*
 * Pairs a request URL with its method, or null when no method is declared.
 */
package io.belteria.connekt.intellij.reference

data class RequestInfo(
    val url: String,
    val method: String?
)
