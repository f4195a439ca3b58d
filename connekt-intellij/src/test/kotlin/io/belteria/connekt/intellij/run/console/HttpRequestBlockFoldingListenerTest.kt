/*
 * Replaces the LocalApiTest script with a working GET and a GET to no-url, then runs the file. The
 * second request gets no response and must close the console as its method and URL alone.
 */
package io.belteria.connekt.intellij.run.console

import io.belteria.connekt.intellij.run.LocalApiTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HttpRequestBlockFoldingListenerTest : LocalApiTest() {
    @Test
    fun `a request that got no response folds under its method and URL alone`() {
        file("api.connekt.kts", "GET(\"$host/users\")\nGET(\"no-url\")\n")
        val out = shell("edit api.connekt.kts", "action connekt.run.file", "run")
        assertTrue(out.endsWith("🟢 GET $host/users → 200\nGET no-url"), out)
    }
}
