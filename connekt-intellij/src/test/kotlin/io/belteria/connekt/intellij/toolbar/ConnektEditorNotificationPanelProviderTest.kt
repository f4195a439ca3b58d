/*
 * Lists the toolbar that the notification panel adds over a Connekt script's editor and checks
 * every entry in order; a plain Kotlin file gets no toolbar.
 */
package io.belteria.connekt.intellij.toolbar

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnektEditorNotificationPanelProviderTest : StandInIdeTest() {
    @Test
    fun `a script's editor shows the Connekt toolbar with every action, other files none`() {
        file("api.connekt.kts", "GET(\"http://127.0.0.1/a\")\n")
        file("Main.kt", "fun main() {}\n")

        // Entries are the lines that start with two spaces and a dash, each cut before its
        // parenthesized part.
        val lines = shell("edit api.connekt.kts", "toolbar").lines().filter { it.startsWith("  - ") }.map { it.substringBefore(" (") }
        assertEquals(
            listOf(
                "Add Request", "Convert to cURL", "Import Requests", "Run File", "Evaluator Settings...", "Not compiled yet",
                "Clear All Variables", "Environment: <Select Environment Before Run>", "Troubleshooting", "Examples",
            ).map { "  - $it" }, lines
        )
        assertTrue(shell("edit Main.kt", "toolbar").endsWith("no toolbar"))
    }
}
