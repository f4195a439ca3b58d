/*
 * Phases of HttpRequestParser's line-by-line state machine over request text.
 */
package io.belteria.connekt.intellij.httpclient

internal enum class ParseState {
    URL, Header, Body, Script, BodyOrScriptOrHistory, History
}
