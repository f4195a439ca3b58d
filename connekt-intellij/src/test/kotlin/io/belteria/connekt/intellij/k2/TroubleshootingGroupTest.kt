/*
 * Checks that the Re-Open File item of the Troubleshooting popup replaces the open script's
 * editor: the file ends up selected again, but in a new editor instance.
 */
package io.belteria.connekt.intellij.k2

import com.intellij.openapi.fileEditor.FileEditorManager
import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Ide

class TroubleshootingGroupTest : StandInIdeTest() {
    @Test
    fun `Re-Open File closes the script's editor and opens it again`() {
        file("api.connekt.kts", "GET(\"/a\")\n")
        val manager = FileEditorManager.getInstance(Ide.project)
        shell("edit api.connekt.kts")
        // assertNotSame below compares against this editor instance by identity.
        val before = manager.selectedTextEditor

        val out = shell("popup Troubleshooting", "choose 1", "editors")
        assertTrue(out.contains("1. Re-Open File") && out.endsWith("* $projectDir/api.connekt.kts"), out)
        assertNotSame(before, manager.selectedTextEditor)
    }
}
