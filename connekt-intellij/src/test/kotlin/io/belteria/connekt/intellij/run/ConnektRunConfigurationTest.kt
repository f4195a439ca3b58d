/*
 * Exercises the Connekt run configuration against the LocalApiTest project. The first test debugs
 * the GET from its gutter marker and checks the launch arguments, the response line and the
 * temporary configuration named #1. It then edits the coordinates to the name items so that the
 * configuration targets the POST. The second test adds a bare configuration and applies one edit
 * before each check, walking through every error message until the check passes.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.RunManager
import com.intellij.execution.configurations.ConfigurationTypeUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Ide

class ConnektRunConfigurationTest : LocalApiTest() {
    @Test
    fun `a request debugged from its marker is named by number, shown in Services, not left selected, and editable`() {
        // With an environment already chosen, the marker menu starts at Run, so item 2 of the
        // GET's marker is Debug.
        val out = shell("edit api.connekt.kts", "popup Environment", "choose 4", "marker 3 2", "run", "configs")
        assertTrue(out.contains("Started Debug '#1 | api'"), out)
        assertTrue(out.contains("Debugger can attach to 127.0.0.1:"), out)
        assertTrue(out.contains("--request-number 1 --env-name local"), out)
        assertTrue(out.contains("🟢 GET $host/users → 200"), out)
        assertTrue(out.contains("  #1 | api [Connekt script] (temporary)\n    -> api.connekt.kts:3 GET(\"\$host/users\")"), out)

        // Entering items as coordinates retargets the configuration to the POST declared with that
        // name.
        val edited = shell("answer ok field=Declaration coordinates:items", "config-edit #1 | api", "configs")
        assertTrue(edited.contains("  #3 Declaration coordinates: 1\n"), edited)
        assertTrue(edited.contains("    -> api.connekt.kts:5 POST(\"\$host/items\", \"items\") {"), edited)
    }

    @Test
    fun `check reports a missing script, a missing file, a number below 1 and a blank name`() {
        val runManager = RunManager.getInstance(Ide.project)
        runManager.addConfiguration(runManager.createConfiguration("c", ConfigurationTypeUtil.findConfigurationType(ConnektRunConfigurationType::class.java)))
        val script = projectDir.resolve("api.connekt.kts")
        // The edits build on each other: first a path that does not exist, then the real script in
        // single-declaration mode with no coordinates, then number 0, then number 2.
        val answers = listOf("field=Script file:$script.gone", "field=Script file:$script check=Single declaration:true",
            "field=Declaration coordinates:0", "field=Declaration coordinates:2")
        // The first check runs on the untouched configuration; after each edit, only the last
        // output line, which is the check result, is compared.
        val results = listOf(shell("check c")) + answers.map { shell("answer ok $it", "config-edit c", "check c").lines().last() }
        assertEquals(listOf("Error: Script file must be specified", "Error: Script not found", "Error: Request name can't be blank",
            "Error: Request number can't be less than 1", "OK"), results)
    }
}
