/*
 * Tests the editor banner on a connekt.private.env.json that git does not ignore. Add to
 * .gitignore writes a rooted pattern to the project's .gitignore and removes the banner, while
 * Dismiss removes it without writing anything. addFileToRootGitIgnore appends its pattern only
 * once.
 */
package io.belteria.connekt.intellij.env

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.vfs.LocalFileSystem
import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.script.addFileToRootGitIgnore
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import standin.Ide
import kotlin.io.path.exists
import kotlin.io.path.readText

class PrivateEnvGitIgnoreNotificationProviderTest : StandInIdeTest() {
    @Test
    fun `the banner on a private environment file that git does not ignore adds it to the root gitignore`() {
        // The banner concerns git's ignore status, so the folder is made a git root first.
        projectDir.gitInit()
        file("connekt.private.env.json", "{}")

        assertEquals(
            "banner [Warning]: The private environment file is not ignored by git. Add it to .gitignore?  [Add to .gitignore]  [Dismiss]",
            shell("edit connekt.private.env.json", "banners").lines().last(),
        )
        // Clicking the action both hides the banner and creates .gitignore with one rooted line.
        assertEquals("no banners", shell("banner Add to .gitignore", "banners").lines().last())
        assertEquals("/connekt.private.env.json\n", projectDir.resolve(".gitignore").readText())
    }

    @Test
    fun `Dismiss writes nothing, and the gitignore pattern is rooted, on its own line and written once`() {
        projectDir.gitInit()
        file("api/connekt.private.env.json", "{}")
        // The file sits in api/, so the pattern written below must carry that folder.
        assertEquals("no banners", shell("edit api/connekt.private.env.json", "banner Dismiss", "banners").lines().last())
        assertFalse(projectDir.resolve(".gitignore").exists())

        // "build" has no trailing newline, which checks that the pattern starts on a line of its
        // own.
        val gitIgnore = file(".gitignore", "build")
        // The function takes a VirtualFile. The refresh makes the lookup find the file as it is on
        // disk, and !! ends the test if it is absent.
        val privateFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(projectDir.resolve("api/connekt.private.env.json"))!!
        repeat(2) {
            // Called twice to show the second call adds nothing. The call changes .gitignore, so
            // it runs inside a write command on the EDT, as IntelliJ requires for such changes.
            Ide.onEdt { WriteCommandAction.runWriteCommandAction(Ide.project) { addFileToRootGitIgnore(Ide.project, privateFile) } }
        }
        assertEquals("build\n/api/connekt.private.env.json\n", gitIgnore.readText())
    }
}
