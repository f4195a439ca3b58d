/*
 * Holds one request's id, method and url, with a mutable status that starts at 0.
 */
package io.belteria.connekt.intellij.run.console

data class RequestInfo(val id: String, val method: String, val url: String, var status: Int = 0)
