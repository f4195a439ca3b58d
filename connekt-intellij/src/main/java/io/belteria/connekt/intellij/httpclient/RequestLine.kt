/*
 * Holds an HTTP method together with its URL as one value.
 */
package io.belteria.connekt.intellij.httpclient

internal data class RequestLine(
    val method: String,
    val url: String,
)
