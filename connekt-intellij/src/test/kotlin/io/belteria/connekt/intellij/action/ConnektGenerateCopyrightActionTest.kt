package io.belteria.connekt.intellij.action

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnektGenerateCopyrightActionTest : StandInIdeTest() {
    @Test
    fun `Generate Copyright is hidden on a Connekt script and still works on other files`() {
        file("api.connekt.kts", "GET(\"/a\")\n")
        file("Main.kt", "fun main() {}\n")

        // Only the end of the output is checked, so what opening the editor printed does not
        // matter.
        assertTrue(shell("edit api.connekt.kts", "action GenerateCopyright").endsWith("[Copyright] hidden"))
        val out = shell("edit Main.kt", "action GenerateCopyright", "show")
        assertTrue(out.contains("[Copyright] enabled\n--- Main.kt ---\n|/* Copyright (c) "), out)
    }
}
