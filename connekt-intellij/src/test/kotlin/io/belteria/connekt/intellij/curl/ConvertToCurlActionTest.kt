/*
 * Runs the Convert to cURL action through the shell on a script from the LocalApiTest base. It
 * checks the dialog text at a request, the error hint outside any request, and that a
 * 100000-character body still yields a command.
 */
package io.belteria.connekt.intellij.curl

import io.belteria.connekt.intellij.run.LocalApiTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConvertToCurlActionTest : LocalApiTest() {
    @Test
    fun `Convert to cURL shows the request at the caret as a curl command, outside a request a hint`() {
        val out = shell("edit api.connekt.kts", "popup Environment", "choose 4", "caret 6:5", "action connekt.ConvertToCurl")
        assertTrue(out.contains("info: cURL Command\n  curl -X POST -H 'Content-Type: application/json' --data-raw '{\"a\": 1}' '$host/items'"), out)

        val outside = shell("caret 1:1", "action connekt.ConvertToCurl")
        assertTrue(outside.contains("hint (error): Place the caret inside a request"), outside)

        // A curl command longer than a pipe holds.
        file("big.connekt.kts", "POST(\"$host/items\") {\n    body(\"x\".repeat(100000))\n}\n")
        val big = shell("edit big.connekt.kts", "caret 2:5", "action connekt.ConvertToCurl")
        // Only the start of the huge body is matched, because the check is that output this large
        // arrives at all.
        assertTrue(big.contains("info: cURL Command\n  curl -X POST --data-raw 'xxx"), big)
    }
}
