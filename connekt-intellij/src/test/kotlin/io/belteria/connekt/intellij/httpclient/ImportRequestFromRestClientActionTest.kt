/*
 * Pastes an HTTP Client request into the first item of the Import Requests popup and checks the
 * text inserted into the script.
 */
package io.belteria.connekt.intellij.httpclient

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportRequestFromRestClientActionTest : StandInIdeTest() {
    @Test
    fun `Import from HTTP Client Request inserts the request the text describes`() {
        file("t.connekt.kts", "val a = 1\n")
        val out = shell(
            "edit t.connekt.kts", "popup Import Requests",
            "answer ok field=#1:POST {{host}}/users?q=abc\\nContent-Type: text/plain\\n\\nhi", "choose 1", "show",
        )
        // {{host}} becomes an env-backed val and $host in the URL. The query becomes queryParam,
        // the header becomes a header call, and the text after the blank line becomes the body.
        // Only the text up to the body's first line is compared.
        val request = """
            val host: String by env

            POST("${'$'}host/users") {
                queryParam("q", "abc")
                header("Content-Type", "text/plain")
                body(
                    ""${'"'}
                    hi
        """.trimIndent()
        assertTrue(out.contains(request), out)
    }
}
