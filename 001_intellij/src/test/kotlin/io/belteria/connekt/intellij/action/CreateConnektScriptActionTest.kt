package io.belteria.connekt.intellij.action

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.io.path.exists

class CreateConnektScriptActionTest : StandInIdeTest() {
    @Test
    fun `New Connekt Script creates the named script from the template and opens it`() {
        val out = shell("answer ok field=Name:api", "action connekt.NewScript in .", "editors")

        assertTrue(projectDir.resolve("api.connekt.kts").exists(), out)
        assertTrue(out.contains("* ${projectDir.resolve("api.connekt.kts")}"), out)
    }
}
