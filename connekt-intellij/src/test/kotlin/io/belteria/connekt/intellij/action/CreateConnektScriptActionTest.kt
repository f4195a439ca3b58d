/*
 * Drives the New Connekt Script action through the shell and checks its results. The first test
 * answers the name dialog, then checks the created file, the open editors and the template text.
 * The second test checks where scripts made in another scratch root, and new Connekt scratches,
 * end up.
 */
package io.belteria.connekt.intellij.action

import com.intellij.ide.scratch.ScratchFileService
import com.intellij.ide.scratch.ScratchRootType
import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.scratch.ConnektScratchUtils
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists

class CreateConnektScriptActionTest : StandInIdeTest() {
    @Test
    fun `New Connekt Script creates the named script from the template and opens it`() {
        // The answer comes first, so the dialog the action opens gets Name api and is confirmed.
        val out = shell("answer ok field=Name:api", "action connekt.NewScript in .", "editors", "show")

        assertTrue(projectDir.resolve("api.connekt.kts").exists(), out)
        assertTrue(out.contains("* ${projectDir.resolve("api.connekt.kts")}"), out)
        assertTrue(out.contains("--- api.connekt.kts ---\n|// api.connekt: add a request with the toolbar's Add Request button"), out)
    }

    @Test
    fun `scripts made in another scratch root and new Connekt scratches go to the Connekt scratch root, numbered from the first free name`() {
        val service = ScratchFileService.getInstance()
        val root = Path.of(service.getRootPath(ConnektScratchUtils.rootType))
        val otherRoot = Files.createDirectories(Path.of(service.getRootPath(ScratchRootType.getInstance())))
        // Predicts the next two free names, scratch.connekt.kts then scratch1.connekt.kts and so
        // on, skipping any that already exist in the root.
        val free = generateSequence(0, Int::inc).map { "scratch${if (it == 0) "" else it}.connekt.kts" }.filter { !root.resolve(it).exists() }.take(2).toList()
        val made = listOf(root.resolve("in-scratches.connekt.kts")) + free.map(root::resolve)
        try {
            val out = shell("answer ok field=Name:in-scratches", "action connekt.NewScript in $otherRoot", "new-scratch Connekt", "new-scratch Connekt")

            assertTrue(made[0].exists(), out)
            assertTrue(out.contains("Created scratch ${made[1]}\nCreated scratch ${made[2]}"), out)
        } finally {
            made.forEach { it.deleteIfExists() }
        }
    }
}
