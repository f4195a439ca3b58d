/*
 * Exercises the environment combo box through its popup: listing, selecting, editing and creating
 * environments in connekt.env.json, and creating a private environment in connekt.private.env.json
 * together with a gitignore question. It also checks that public and private environments merge by
 * name. gitInit makes the project folder a git root for the tests that depend on git's ignore
 * status.
 */
package io.belteria.connekt.intellij.env

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path
import kotlin.io.path.deleteExisting
import kotlin.io.path.readText

/** Runs `git init` in the folder, so that the IDE sees a git root there. */
internal fun Path.gitInit() {
    // The exit code is not checked. waitFor only blocks until git finishes, so the repository
    // exists before the IDE is asked about it.
    ProcessBuilder("git", "init", "-q").directory(toFile()).start().waitFor()
}

class ChooseEnvironmentActionTest : StandInIdeTest() {
    /**
     * The script reads host from the environment, so the selected environment decides whether host
     * is defined.
     */
    private val script = "val host: String by env\n\nGET(\"\$host/users\")\n"

    @Test
    fun `the combo lists the environments, selects, edits and creates one`() {
        file("connekt.env.json", "{\n  \"dev\": {\"host\": \"a\"},\n  \"test\": {}\n}\n")
        file("api.connekt.kts", script)

        val popup = shell("edit api.connekt.kts", "popup ChooseEnvironmentAction")
        // Each environment is a submenu that takes three numbers (its name, Select and Edit...).
        // With dev and test, the two create entries therefore land at 9 and 10.
        assertTrue(popup.contains("""
            |  1. <No Environment>
            |  ----
            |  2. <Select Environment Before Run>
            |  ----
            |  3. dev >
            |      4. Select
            |      5. Edit...
            |  6. test >
            |      7. Select
            |      8. Edit...
            |  ----
            |  9. Create Environment
            |  10. Create Private Environment""".trimMargin()), popup)
        // Item 7 is Select under test.
        assertTrue(shell("choose 7", "toolbar").contains("- Environment: test (enabled, combo box)"))

        // Item 8 is Edit... under test, and show prints the opened env file at the test entry.
        val edit = shell("popup ChooseEnvironmentAction", "choose 8", "show")
        assertTrue(edit.contains("--- connekt.env.json ---") && edit.contains("  |\"test\": {}"), edit)

        // Item 9 adds an environment named env with a key/value placeholder and selects it.
        val created = shell("edit api.connekt.kts", "popup ChooseEnvironmentAction", "choose 9", "edit api.connekt.kts", "toolbar")
        assertTrue(created.contains("- Environment: env (enabled, combo box)"), created)
        assertTrue(projectDir.resolve("connekt.env.json").readText().contains("\"env\": {\n  \"key\": \"value\"\n}"))
    }

    @Test
    fun `Create Private Environment seeds the private file from the public one and asks once to git-ignore it`() {
        projectDir.gitInit()
        file("connekt.env.json", "{\"dev\": {\"host\": \"a\"}, \"test\": {}}")
        file("api.connekt.kts", script)

        // The yes answer is queued ahead of the gitignore question that item 10 raises. The new
        // private file gets each public environment name with an empty object.
        val out = shell("edit api.connekt.kts", "popup ChooseEnvironmentAction", "answer yes", "choose 10", "edit api.connekt.kts", "toolbar")
        assertTrue(out.contains("The private environment file is not ignored by git. Add it to .gitignore?"), out)
        assertTrue(out.contains("- Environment: env (enabled, combo box)"), out)
        assertTrue(projectDir.resolve(".gitignore").readText() == "/connekt.private.env.json\n")
        val private = projectDir.resolve("connekt.private.env.json")
        assertTrue(private.readText().contains("\"dev\": {},\n  \"test\": {}"), private.readText())

        // an existing private file is kept as it is, and the question is not asked again
        val again = shell("popup ChooseEnvironmentAction", "choose 13")
        assertFalse(again.contains("question"), again)
        assertTrue(private.readText().contains("\"dev\": {},\n  \"test\": {}") && private.readText().contains("\"env2\""), private.readText())
    }

    @Test
    fun `public and private environments merge by name`() {
        file("connekt.env.json", "{\"dev\": {}, \"test\": {}}")
        val private = file("connekt.private.env.json", "{\"test\": {\"host\": \"secret\"}, \"local\": {}}")
        file("api.connekt.kts", script)

        val popup = shell("edit api.connekt.kts", "popup ChooseEnvironmentAction")
        // local exists only in the private file and is listed after the two public names, at item
        // 9.
        assertTrue(popup.contains("  3. dev >") && popup.contains("  6. test >") && popup.contains("  9. local >\n"), popup)
        // test takes host from the private file, so nothing is reported.
        assertTrue(shell("choose 7", "problems").contains("(no problems)"))
        // Item 10 selects local, which has no host.
        assertTrue(shell("popup ChooseEnvironmentAction", "choose 10", "problems").contains("Environment variable 'local.host' is not defined"))

        private.deleteExisting()
        // Once the private file is gone, local no longer exists. It stays selected, and the
        // toolbar shows it with a warning icon.
        val toolbar = shell("edit connekt.env.json", "edit api.connekt.kts", "toolbar")
        assertTrue(toolbar.contains("- Environment: local (icon AllIcons.General.Warning, enabled, combo box)"), toolbar)
    }
}
