/*
 * Checks CompoundHttpRequestsParser on HTTP Client request text. It also checks that a parsed
 * HttpRequest converts into a Connekt template whose query is folded into parameters.
 */
package io.belteria.connekt.intellij.httpclient

import io.belteria.connekt.intellij.template.foldQueryParams
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HttpRequestParserTest {
    @Test
    fun `separators, comments, query lines, headers, bodies, script and history parts`() {
        val text = """
            ### first
            # comment
            GET {{host}}/a
                ?x=1
                &flag
            Accept: text/plain
            X-Flag

            ###
            POST https://h.io/b HTTP/1.1

            {"a": 1}

            {"b": 2}

            > {% client.global.set("x", 1) %}
            {"c": 3}
            ###

            https://h.io/c

            <> 2024-01-01T000000.200.json
        """.trimIndent()
        // Worked through: ### lines split the requests and # lines are skipped, while the indented
        // ?x=1 and &flag lines join the URL. X-Flag, having no colon, gets a null value, and
        // HTTP/1.1 is dropped. The body keeps its inner blank line but ends at the > handler, so
        // {"c": 3} is lost. A bare URL means GET, and the <> history line adds no body.
        assertEquals(
            listOf(
                HttpRequest("GET", "{{host}}/a?x=1&flag", listOf("Accept" to "text/plain", "X-Flag" to null), null),
                HttpRequest("POST", "https://h.io/b", emptyList(), "{\"a\": 1}\n\n{\"b\": 2}"),
                HttpRequest("GET", "https://h.io/c", emptyList(), null),
            ),
            CompoundHttpRequestsParser().parse(text),
        )
    }

    @Test
    fun `variables become env properties and the query folds into quoted parameters`() {
        // {{name}} markers become $name. foldQueryParams moves the query into quoted pairs, and
        // the bare flag keeps a null value.
        val model = HttpRequest("GET", "{{host}}/a?x={{x}}&flag", listOf("A" to "{{a}}"), "{{b}}").toConnektRequestTemplate().foldQueryParams()
        assertEquals("\$host/a", model.path)
        assertEquals(listOf("x" to "\"\$x\"", "flag" to null), model.queryParams)
        assertEquals(setOf("host", "x", "a", "b"), model.variables)
    }
}
