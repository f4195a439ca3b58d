/*
 * Rewrites JSON protocol lines from the process's stdout into coloured console text and leaves
 * every other line untouched. applyFilter parses a line and dispatches on its event field to
 * formatRequest or formatResponse. Each formatter builds an ordered list of text and content-type
 * pairs that the console prints in place of the raw line. Both report to the shared
 * HttpRequestState: a request registers its id, method and url, and a response with the same id
 * passes on its status. Any parse or shape error yields null, so the raw line is shown unchanged.
 */
package io.belteria.connekt.intellij.run.console

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.execution.filters.InputFilter
import com.intellij.execution.process.ConsoleHighlighter
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Pair
import java.awt.Font

// The console takes IntelliJ's Pair, so `a to b` builds one here instead of kotlin.Pair.
private infix fun <A, B> A.to(that: B): Pair<A, B> = Pair(this, that)

/**
 * An [InputFilter] that translates JSON protocol messages into
 * human-readable formatted text for the run console.
 *
 * Protocol messages appear in the process's stdout as JSON objects with an
 * `"event"` field discriminating between request and response events.
 */
internal class JsonOutputInputFilter(
    private val requestState: HttpRequestState,
) : InputFilter {

    // Shared by every call to prettyPrintJson; pretty printing re-indents a body across several
    // lines.
    private val gson = GsonBuilder().setPrettyPrinting().create()

    override fun applyFilter(
        text: String, contentType: ConsoleViewContentType
    ): List<Pair<String, ConsoleViewContentType>>? {
        // A cheap prefix test comes first: only text starting exactly with {"event": is parsed, so
        // leading whitespace or a space after the colon leaves the line as plain output.
        if (!text.startsWith("{\"event\":")) {
            return null
        }

        return try {
            // trim drops the trailing line break before parsing; a top level that is not an object
            // throws and falls through to the catch.
            val event = JsonParser.parseString(text.trim()).asJsonObject
            when (event.string("event")) {
                "request" -> formatRequest(event)
                "response" -> formatResponse(event)
                else -> null
            }
        } catch (_: Exception) {
            // Null tells the console to keep the original text, so malformed headers or fields
            // show the raw JSON rather than a partial block.
            null
        }
    }

    private fun formatRequest(event: JsonObject): List<Pair<String, ConsoleViewContentType>> {
        val id = event.string("id")
        // A missing index counts as the first request, so no blank separator is added; index 2 and
        // later get two newlines before the block.
        val index = event.get("index")?.asInt ?: 1
        val method = event.string("method")
        val url = event.string("url")
        val headers = event.getAsJsonArray("headers")
        val body = event.nullableString("body")
        val savedTo = event.nullableString("savedTo")

        val result = mutableListOf<Pair<String, ConsoleViewContentType>>()
        if (index > 1) {
            result += "\n\n" to ConsoleViewContentType.NORMAL_OUTPUT
        }
        // Invisible marker character at the start of the request block.
        result += "\ue000" to invisible
        // Registered before any text is returned, so the state already holds this id when the
        // matching response event calls updateResponseStatus.
        requestState.addRequest(id, method, url)
        result += method to blueBold
        result += " $url\n" to blue
        result += "\n" to ConsoleViewContentType.NORMAL_OUTPUT
        headers.appendHeaders(result, blue)
        result += "\n" to ConsoleViewContentType.NORMAL_OUTPUT
        // A body takes precedence: when both body and savedTo are present, only the body is shown,
        // unlike formatResponse, which prints both.
        if (body != null) {
            // Invisible marker character preceding the request body or the saved file note.
            result += "\ue001" to invisible
            result += prettyPrintJson(body, headers) + "\n" to blueBold
            result += "\n" to ConsoleViewContentType.NORMAL_OUTPUT
        } else if (savedTo != null) {
            result += "\ue001" to invisible
            result += "Request file saved.\n" to blue
            result += "> $savedTo\n" to blue
            result += "\n" to ConsoleViewContentType.NORMAL_OUTPUT
        }
        return result
    }

    private fun formatResponse(event: JsonObject): List<Pair<String, ConsoleViewContentType>> {
        val id = event.string("id")
        // A missing status becomes 0, the same value RequestInfo starts with.
        val status = event.get("status")?.asInt ?: 0
        val protocol = event.string("protocol")
        val headers = event.getAsJsonArray("headers")
        val body = event.nullableString("body")
        val savedTo = event.nullableString("savedTo")
        requestState.updateResponseStatus(id, status)

        val result = mutableListOf<Pair<String, ConsoleViewContentType>>()
        result += "$protocol $status\n" to green
        headers.appendHeaders(result, green)
        result += "\n" to ConsoleViewContentType.NORMAL_OUTPUT
        if (body != null) {
            val text = prettyPrintJson(body, headers) + "\n"
            result += text to greenBold
            result += "\n" to ConsoleViewContentType.NORMAL_OUTPUT
        }
        if (savedTo != null) {
            result += "Response file saved.\n" to green
            result += "> $savedTo\n" to green
            result += "\n" to ConsoleViewContentType.NORMAL_OUTPUT
        }
        return result
    }

    private fun JsonArray?.appendHeaders(
        result: MutableList<Pair<String, ConsoleViewContentType>>,
        color: ConsoleViewContentType,
    ) {
        this?.forEach { el ->
            val pair = el.asJsonArray
            result += "${pair[0].asString}: ${pair[1].asString}\n" to color
        }
    }

    private fun prettyPrintJson(body: String, headers: JsonArray?): String {
        // Matches any Content-Type header whose value contains json, e.g.
        // application/problem+json; with no headers isJson is false.
        val isJson = headers?.any { el ->
            val pair = el.asJsonArray
            pair[0].asString.equals("Content-Type", ignoreCase = true) &&
                    pair[1].asString.contains("json", ignoreCase = true)
        } == true
        if (!isJson) return body
        return try {
            gson.toJson(JsonParser.parseString(body))
        } catch (_: Exception) {
            // A body that is not valid JSON is shown as received.
            body
        }
    }

    // A missing key yields an empty string, so url or protocol may print blank.
    private fun JsonObject.string(key: String): String = get(key)?.asString ?: ""

    // Both an absent key and an explicit JSON null map to null, which the formatters treat as no
    // body or no saved file.
    private fun JsonObject.nullableString(key: String): String? =
        get(key)?.takeUnless { it.isJsonNull }?.asString

    companion object {
        private fun consoleContentType(name: String, key: TextAttributesKey, fontStyle: Int): ConsoleViewContentType {
            val fg = EditorColorsManager.getInstance().globalScheme
                .getAttributes(key)?.foregroundColor
            // Only the foreground colour and font style come from the scheme; background, effect
            // and effect colour stay null.
            return ConsoleViewContentType(name, TextAttributes(fg, null, null, null, fontStyle))
        }

        /**
         * Each lazy type reads the global colour scheme once, on first use, and keeps that colour
         * afterwards.
         */
        val blue: ConsoleViewContentType by lazy {
            consoleContentType("CONNEKT_BLUE", ConsoleHighlighter.BLUE, Font.PLAIN)
        }
        val green: ConsoleViewContentType by lazy {
            consoleContentType("CONNEKT_GREEN", ConsoleHighlighter.GREEN, Font.PLAIN)
        }
        val blueBold: ConsoleViewContentType by lazy {
            consoleContentType("CONNEKT_BLUE_BOLD", ConsoleHighlighter.BLUE, Font.BOLD)
        }
        val greenBold: ConsoleViewContentType by lazy {
            consoleContentType("CONNEKT_GREEN_BOLD", ConsoleHighlighter.GREEN, Font.BOLD)
        }
        val invisible: ConsoleViewContentType by lazy {
            val bg = EditorColorsManager.getInstance().globalScheme.defaultBackground
            // Foreground and background both equal the default background, so the marker
            // characters stay in the document but cannot be seen.
            ConsoleViewContentType("CONNEKT_INVISIBLE", TextAttributes(bg, bg, null, null, Font.PLAIN))
        }
    }
}
