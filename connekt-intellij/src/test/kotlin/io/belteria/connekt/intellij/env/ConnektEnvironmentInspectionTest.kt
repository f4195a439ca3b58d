/*
 * Checks the inspection that reports environment problems in Connekt scripts, together with the
 * actions it offers. It reports when no environment is selected and when the selected one lacks a
 * variable. A missing environment file is reported only while the connekt.no.env.file.inspection
 * registry key is on.
 */
package io.belteria.connekt.intellij.env

import com.intellij.openapi.util.registry.Registry
import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnektEnvironmentInspectionTest : StandInIdeTest() {
    @Test
    fun `no environment selected is fixed by selecting one, and a missing variable is reported`() {
        file("connekt.env.json", "{\"dev\": {\"host\": \"a\"}, \"test\": {}}")
        file("api.connekt.kts", "val host: String by env\n\nGET(\"\$host/users\")\n")

        // Item 1 is <No Environment>. The warning offers one Select per environment plus Create
        // environment.
        val problems = shell("edit api.connekt.kts", "popup ChooseEnvironmentAction", "choose 1", "problems")
        assertTrue(problems.endsWith("""
            |1. line 1: No environment selected (WARNING)
            |   fixes: 1) Select 'dev'  2) Select 'test'  3) Create environment...""".trimMargin()), problems)
        // fix 1 2 applies the second offered action of problem 1, selecting test, which has no
        // host.
        assertEquals("fix: Select 'test'\n1. line 1: Environment variable 'test.host' is not defined (WARNING)", shell("fix 1 2", "problems"))
        // Item 3 is the dev entry, which defines host.
        assertEquals("(no problems)", shell("popup ChooseEnvironmentAction", "choose 3", "problems").lines().last())
    }

    @Test
    fun `a missing environment file is reported only under the registry key, and its fix creates the file`() {
        // Only host is read from env. other is a lazy value and draws no warning.
        file("api.connekt.kts", "val host: String by env\nval other by lazy { \"\" }\n")
        val key = Registry.get("connekt.no.env.file.inspection")
        try {
            // The key is off here, so nothing is reported even with no environment file and none
            // selected.
            assertEquals("(no problems)", shell("edit api.connekt.kts", "popup ChooseEnvironmentAction", "choose 1", "problems").lines().last())
            key.setValue(true)
            // With the key on, item 2 gives no problems, while item 1 leads to the missing-file
            // warning.
            assertTrue(shell("popup ChooseEnvironmentAction", "choose 2", "problems").endsWith("(no problems)"))
            val problems = shell("popup ChooseEnvironmentAction", "choose 1", "problems")
            assertTrue(problems.endsWith("1. line 1: Environment file is not present (WARNING)\n   fixes: 1) Create environment file..."), problems)
            // The created file holds an environment named env without host, so the warning moves
            // to env.host.
            val fixed = shell("fix 1", "edit api.connekt.kts", "problems")
            assertTrue(fixed.endsWith("1. line 1: Environment variable 'env.host' is not defined (WARNING)"), fixed)
        } finally {
            // The registry value outlives the test, so it is reset for the tests that follow.
            key.resetToDefault()
        }
    }
}
