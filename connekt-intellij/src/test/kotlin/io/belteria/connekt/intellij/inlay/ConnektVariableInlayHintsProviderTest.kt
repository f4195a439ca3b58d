/*
 * Writes a variable storage file by hand and checks the inlay above each storage-backed val. It
 * covers a plain value shown inline, a Show button that opens an object as a JSON preview, and an
 * expired mark. It also checks that the Clear buttons and the Clear All Variables action remove
 * values from the file.
 */
package io.belteria.connekt.intellij.inlay

import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readText
import kotlin.io.path.writeText

class ConnektVariableInlayHintsProviderTest : StandInIdeTest() {
    @Test
    fun `storage variables show their stored values, open in a preview, expire and are cleared`() {
        file("api.connekt.kts", """
            val token by POST("http://localhost/login") then { body }
            val user by GET("http://localhost/user") then { body }
            val old by GET("http://localhost/old") then { body }
            val plain = 1
        """.trimIndent())
        val storage = ConnektVariablesStorageService.storagePath
        storage.parent.createDirectories()
        // old#expiresAt holds 1000, a time long past in epoch milliseconds, so old shows as
        // expired from the start. plain does not come from storage and gets no inlay.
        storage.writeText("""{"token": "abc", "user": {"name": "Ann"}, "old": "stale", "old#expiresAt": 1000}""")
        val settings = ConnektEvaluatorSettings.getInstance().state
        // The setting is saved and restored so that later tests keep their value.
        val was = settings.enableVariableValueInlay
        settings.enableVariableValueInlay = true
        val expired = "(tooltip: The stored value has expired) [Clear]"
        try {
            shell("edit api.connekt.kts")
            assertEquals("line 1 above line: abc [Clear]\nline 2 above line: [Show] [Clear]\nline 3 above line: stale $expired", shell("inlays"))
            assertEquals("clicked 'Show'\nsplit: user.json\n{\n  \"name\": \"Ann\"\n}", shell("click 2 Show"))

            // user expires soon after the refresh that Clear makes: the expiry alarm marks it then
            storage.writeText(storage.readText().replaceFirst("{", """{"user#expiresAt": ${System.currentTimeMillis() + 1500},"""))
            assertEquals(
                "line 1 above line: <no value>\nline 2 above line: [Show] $expired\nline 3 above line: stale $expired",
                shell("click 1 Clear", "wait 2", "inlays").substringAfter("clicked 'Clear'\n"),
            )
            assertEquals(
                "balloon: Removed 2 stored variable(s)\n" + (1..3).joinToString("\n") { "line $it above line: <no value>" },
                shell("press Clear All Variables", "inlays"),
            )
            assertEquals("{}", storage.readText())
        } finally {
            settings.enableVariableValueInlay = was
            storage.deleteIfExists()
        }
    }
}
