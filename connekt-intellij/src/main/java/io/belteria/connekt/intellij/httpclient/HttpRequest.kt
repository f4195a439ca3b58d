/*
 * One parsed request: method, URL, headers whose values may be null, and an optional body.
 */
package io.belteria.connekt.intellij.httpclient

import kotlin.Pair

data class HttpRequest(
    val method: String,
    val url: String,
    val headers: List<Pair<String, String?>>,
    val body: String?
)
