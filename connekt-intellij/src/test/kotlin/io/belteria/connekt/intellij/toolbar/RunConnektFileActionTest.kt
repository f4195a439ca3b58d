/*
 * Runs the whole LocalApiTest script with the local environment. It then checks the launch
 * arguments, the one-line status of both requests, each expanded request and response block, and
 * the link to the saved response file.
 */
package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.run.LocalApiTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class RunConnektFileActionTest : LocalApiTest() {
    @Test
    fun `Run File runs every request, formats them and folds each under its status`() {
        val out = shell("edit api.connekt.kts", "popup Environment", "choose 4", "action connekt.run.file", "run", "run expand")

        assertTrue(out.contains("--script=${projectDir.resolve("api.connekt.kts")} --env-name local --compilation-cache --kotlin-power-assert --output json"), out)
        assertTrue(out.contains("🟢 GET $host/users → 200\n🟢 POST $host/items → 201\n"), out)
        // The server's compact JSON must appear pretty-printed.
        assertTrue(out.contains("GET $host/users\n\n\nHTTP/1.1 200\n[3 response headers]\n\n{\n  \"id\": 1\n}\n"), out)
        assertTrue(out.contains("POST $host/items\n\n[1 request headers]\n\nRequest body\n\nHTTP/1.1 201\n[3 response headers]\n\ncreated\n"), out)
        // out.txt is written because the POST calls saveResponseTo.
        assertTrue(out.contains("Response file saved.\n> [link: ${projectDir.resolve("out.txt")}]\n[inlay: [Reveal in File Manager]]"), out)
    }
}
