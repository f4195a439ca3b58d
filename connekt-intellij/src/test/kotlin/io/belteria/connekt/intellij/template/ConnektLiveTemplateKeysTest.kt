/*
 * Checks the actions that add a request from a live template. The request goes on its own
 * top-level line after the request the caret is in. Its URL starts from a host-like property of
 * the script, or falls back to localhost, and the template is refused inside an unfinished call.
 */
package io.belteria.connekt.intellij.template

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnektLiveTemplateKeysTest : StandInIdeTest() {
    @Test
    fun `GET inserts a request to the declared base URL on its own top-level line`() {
        file("api.connekt.kts", "POST(\"/a\") {\n    body(\"a\")\n}\n")

        // Typing the baseUrl line pushes the POST down, so caret 3:5 sits on the body call; the
        // GET still lands after the closing brace.
        val out = shell("edit api.connekt.kts", "type val baseUrl = \"http://127.0.0.1:8080\"\\n", "caret 3:5", "action connekt.add-request.get", "show")
        assertTrue(out.endsWith("    body(\"a\")\n}\nGET(\"\$baseUrl/path\") {\n    |\n}\n"), out)
    }

    @Test
    fun `the host is the first property named like a host or URL, else localhost, and no request goes inside an unfinished call`() {
        file("a.connekt.kts", "val token = \"t\"\n")
        file("b.connekt.kts", "val token = \"t\"\nval apiURL = \"u\"\nval host = \"h\"\n")
        file("c.connekt.kts", "GET(\"/a\") {\n    header(\"A\", \"b\")\n")

        // a has only token, so localhost is used; in b, apiURL comes before host and wins.
        assertTrue(shell("edit a.connekt.kts", "action connekt.add-request.delete", "show").contains("\nDELETE(\"https://localhost/path\") {\n"))
        assertTrue(shell("edit b.connekt.kts", "action connekt.add-request.put", "show").contains("\nPUT(\"\$apiURL/path\") {\n"))
        // c leaves the GET's block unclosed, so the template is refused and no request is
        // inserted.
        val refused = shell("edit c.connekt.kts", "action connekt.add-request.get", "show")
        assertTrue(refused.contains("Live template 'get' is not applicable here") && !refused.contains("GET(\"https"), refused)
    }
}
