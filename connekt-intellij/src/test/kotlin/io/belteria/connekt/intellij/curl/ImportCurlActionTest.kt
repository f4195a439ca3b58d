/*
 * Drives the cURL entry of the Import Requests popup, item 3, three times with queued dialog
 * answers. The first is a full PUT command whose inserted request is then printed by show, the
 * second is a blank command, and the third is a command with no URL.
 */
package io.belteria.connekt.intellij.curl

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportCurlActionTest : StandInIdeTest() {
    @Test
    fun `Import from cURL inserts the request, refuses an empty command and reports one without URL`() {
        file("t.connekt.kts", "val a = 1\n")
        val out = shell(
            "edit t.connekt.kts", "popup Import Requests",
            "answer ok field=#1:curl -X PUT 'https://api.example.com/users/{{id}}?x=1' -H 'Accept: application/json' -d '{\"a\":1}'",
            "choose 3", "show",
            "answer ok field=#1: ", "choose 3",
            "answer ok field=#1:curl -d a=1", "choose 3",
        )
        // {{id}} turns into an env-backed val declared above the request and into $id in the URL.
        // ${'$'} writes a literal dollar inside the raw string, and only the text up to the body's
        // first line is compared.
        val request = """
            val id: String by env

            PUT("https://api.example.com/users/${'$'}id") {
                queryParam("x", "1")
                header("Accept", "application/json")
                body(
                    ""${'"'}
                    {"a":1}
        """.trimIndent()
        assertTrue(out.contains(request), out)
        assertTrue(out.contains("error: The curl command cannot be empty\n  (no answer queued: dialog cancelled)"), out)
        assertTrue(out.contains("error: Error\n  No URL found in curl command."), out)
    }
}
