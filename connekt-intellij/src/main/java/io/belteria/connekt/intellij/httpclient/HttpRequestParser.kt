/*
 * Turns HTTP request text into an HttpRequest with method, URL, headers and optional body. Leading
 * blank, separator ("###") and comment ("#") lines are stripped, then a state machine walks the
 * remaining lines from a deque: the request line and any query-continuation lines come first, then
 * headers up to a blank line, then the body. Script blocks ("> {%") and history lines ("<>") and
 * everything after them are skipped. Parsing stops at the next separator. The collected pieces are
 * then split into method and URL, header pairs, and a body in which "<" file references are
 * replaced by the file contents.
 */
package io.belteria.connekt.intellij.httpclient

import java.io.File
import java.nio.charset.Charset

class HttpRequestParser {
    companion object {
        private const val defaultMethod = "GET"
        private val inputFileSyntax = Regex("^<(?:(?<processVariables>@)(?<encoding>\\w+)?)?\\s+(?<filepath>.+?)\\s*$")
        private val defaultFileEncoding = Charset.forName("UTF-8")
    }

    fun parseHttpRequest(requestRawText: String): HttpRequest {
        return parseHttpRequest(requestRawText.lines())
    }

    fun parseHttpRequest(linesList: List<String>): HttpRequest {
        // Each filter runs once, in this order, so a blank line after a comment is kept. The
        // ArrayDeque lets the loop peek ahead, consume a line early and push a line back.
        val lines = linesList
            .asSequence()
            .dropWhile { it.isBlank() }
            .dropWhile { it.isRequestSeparator() }
            .dropWhile { it.isComment() }
            .toCollection(ArrayDeque())

        var state = ParseState.URL

        val requestLines = mutableListOf<String>()
        val headersLines = mutableListOf<String>()
        val bodyLines = mutableListOf<String>()

        while (lines.isNotEmpty()) {
            val currentLine: String = lines.removeFirst()
            val nextLine = lines.firstOrNull()
            // A separator ends this request, so any later requests in the text are never read.
            if (currentLine.isRequestSeparator()) {
                break
            }
            when (state) {
                ParseState.URL -> {
                    requestLines += currentLine.trim()
                    nextLine?.let {
                        if (!it.isQueryParamLine()) {
                            if (it.isBlank()) {
                                lines.removeFirst()
                                state = ParseState.BodyOrScriptOrHistory
                            } else {
                                state = ParseState.Header
                            }
                        }
                    }
                }

                ParseState.Header -> {
                    headersLines += currentLine.trim()
                    if (nextLine?.isBlank() == true) {
                        // Consumes the blank line that ends the headers, so it never reaches the
                        // body.
                        lines.removeFirst()
                        state = ParseState.BodyOrScriptOrHistory
                    }
                }

                ParseState.BodyOrScriptOrHistory -> {
                    // The line is pushed back and only classified here; the next iteration handles
                    // it under the chosen state.
                    lines.addFirst(currentLine)
                    state = when {
                        currentLine.isHistoryLine() -> ParseState.History
                        currentLine.hasScriptPrefix() -> ParseState.Script
                        else -> ParseState.Body
                    }
                }

                // Once in this state, every remaining line up to a separator is dropped.
                ParseState.Script -> {
                    /* Script part is ignored */
                }

                ParseState.Body -> {
                    when {
                        // A blank line directly before a script block or history line is dropped
                        // and switches the state; other blank lines stay in the body.
                        currentLine.isBlank() -> {
                            when {
                                nextLine?.hasScriptPrefix() == true ->
                                    state = ParseState.Script

                                nextLine?.isHistoryLine() == true ->
                                    state = ParseState.History

                                else -> bodyLines += currentLine
                            }
                        }

                        else -> bodyLines += currentLine
                    }
                }

                ParseState.History -> {
                    /* History part is ignored */
                }
            }
        }

        // The trimmed request lines are joined with no space between them.
        val requestLine = parseRequestLine(requestLines.joinToString("").trim())
        val headers = parseRequestHeaders(headersLines)
        val body = parseBody(bodyLines)
        return HttpRequest(requestLine.method, requestLine.url, headers, body)
    }

    private fun parseRequestLine(line: String): RequestLine {
        val method = Regex(
            "^(GET|POST|PUT|DELETE|PATCH|HEAD|OPTIONS|CONNECT|TRACE|LOCK|UNLOCK|PROPFIND|PROPPATCH|COPY|MOVE|MKCOL|MKCALENDAR|ACL|SEARCH)\\s+"
        ).find(line)

        val url = line.substring(method?.range?.last ?: 0).trim().replace(Regex("\\s+HTTP/.*$"), "").trim()
        return RequestLine(method?.groupValues?.get(1) ?: defaultMethod, url)
    }

    private fun parseBody(lines: List<String>): String? {
        // Null rather than an empty string marks a request with no body.
        if (lines.isEmpty()) {
            return null
        }
        // TODO process variables and encoding

        if (lines.none { inputFileSyntax.matches(it) }) {
            return lines.joinToString("\n")
        }

        val resultLines = mutableListOf<String>()

        for (line in lines) {
            val filePath = inputFileSyntax.find(line)?.groups?.get("filepath")?.value
            if (filePath != null) {
                val file = File(filePath)
                // A missing file leaves the "<" line unchanged in the body; relative paths resolve
                // against the process working directory.
                if (!file.exists()) {
                    resultLines += line
                } else {
                    // TODO Process variables and encoding
                    val text = file.readText(defaultFileEncoding)
                    resultLines += text
                }
            } else {
                resultLines += line
            }
        }

        return resultLines.joinToString("\n")
    }

    fun parseRequestHeaders(headerLines: List<String>): List<Pair<String, String?>> {
        fun fromLine(line: String): Pair<String, String?>? {
            // limit = 2 splits only at the first colon, so "Host: h:8080" gives ("Host",
            // "h:8080"); a line with no colon gets a null value.
            val parts = line.split(":", limit = 2)
                .map { it.trim() }
            if (parts.isEmpty()) {
                return null
            }
            val headerName = parts[0].trim()
            val headerValue = parts.getOrNull(1)?.trim()
            return headerName to headerValue
        }
        return headerLines.mapNotNull { line -> fromLine(line) }
    }

    /**
     * Needs "> {%" at the start of the line; unlike query lines, leading spaces do not match.
     */
    private fun String.hasScriptPrefix() = this.contains(Regex("^> \\{%"))

    private fun String.isQueryParamLine() = this.contains(Regex("^\\s*[&?]"))

    private fun String.isRequestSeparator() = this.startsWith("###")

    /**
     * Also true for "###", which is why the initial drop removes separators before comments.
     */
    private fun String.isComment() = this.startsWith("#")

    private fun String.isHistoryLine() = this.startsWith("<>")
}
