/*
 * Checks that .connekt.kts files get the Connekt icon and language while other .kts files stay
 * Kotlin, and that the file index returns only the project's Connekt scripts. It also checks that
 * the scratch search returns a new Connekt scratch but none of the opened examples.
 */
package io.belteria.connekt.intellij.index

import com.intellij.lang.Language
import com.intellij.psi.search.GlobalSearchScope
import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Ide
import java.io.File

class ConnektFileIndexTest : StandInIdeTest() {
    @Test
    fun `scripts get the Connekt icon, the index finds the project's, and the scratch search skips the examples`() {
        file("a.connekt.kts", "GET(\"/a\")\n")
        file("sub/b.connekt.kts", "GET(\"/b\")\n")
        file("c.kts", "println()\n")

        val files = shell("files")
        assertTrue(files.contains("a.connekt.kts  [/icons/connekt.svg]\nc.kts  [Kotlin file]\nsub/b.connekt.kts  [/icons/connekt.svg]"), files)
        assertEquals("Connekt", Language.findLanguageByID("Connekt")?.associatedFileType?.name)
        // The first output line names the scratch made by new-scratch. Opening example 1 adds a
        // scratch under Examples/, which the search must skip.
        val scratch = shell("new-scratch Connekt", "popup Examples", "choose 1").lines().first().substringAfter("Created scratch ")
        try {
            val (project, scratches) = Ide.onEdt {
                getConnektFilesFromIndex(GlobalSearchScope.projectScope(Ide.project)).map { it.path } to getConnektFilesFromScratch(Ide.project).map { it.virtualFile.path }
            }
            // The paths are sorted so the comparison does not depend on the index's order. c.kts
            // is not among them.
            assertEquals(listOf("a.connekt.kts", "sub/b.connekt.kts").map { "$projectDir/$it" }, project.sorted())
            assertTrue(scratch in scratches && scratches.none { "Examples/" in it }, "$scratch $scratches")
        } finally {
            // The scratch is deleted so that it does not remain for later tests.
            File(scratch).delete()
        }
    }
}
