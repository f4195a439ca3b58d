/*
 * Tests the parsing of the variable storage JSON into per-name summaries and expiry times. It also
 * tests removeProperties, which edits the storage file in place.
 */
package io.belteria.connekt.intellij.inlay

import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.inlay.ConnektVariableSummary.Composite
import io.belteria.connekt.intellij.inlay.ConnektVariableSummary.Primitive
import io.belteria.connekt.intellij.inlay.ConnektVariablesStorageService.parseConnektVariables
import io.belteria.connekt.intellij.inlay.ConnektVariablesStorageService.removeProperties
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.readText
import kotlin.io.path.writeText

class ConnektVariablesStorageServiceTest : StandInIdeTest() {
    @Test
    fun `summaries show first lines cut at 60 with a mark, numbers as written, composites, and expiries of NAME#expiresAt`() {
        val x61 = "x".repeat(61)
        // "lines" keeps its first line, marked as cut. "long" is cut to 60 x's, equal to
        // x61.drop(1), with the mark. 1.0 stays as written, and objects and arrays become
        // Composite. Keys ending in #expiresAt hold expiries and get no summary, except the bare
        // suffix, which stays an ordinary variable.
        val variables = parseConnektVariables(
            """{"s": "abc", "lines": "first\nsecond", "long": "$x61", "n": 1.0, "o": {}, "a": [1],
               "s#expiresAt": 1000, "o#expiresAt": "soon", "#expiresAt": 5}"""
        )
        assertEquals(
            mapOf(
                "s" to Primitive("abc", false), "lines" to Primitive("first", true), "long" to Primitive(x61.drop(1), true),
                "n" to Primitive("1.0", false), "o" to Composite, "a" to Composite, "#expiresAt" to Primitive("5", false),
            ),
            variables.summaries,
        )
        // The numeric expiry 1000 ms is long past, so s is expired. The string "soon" gives no
        // expiry, so o does not expire.
        assertEquals(1000L, variables.expiresAt("s"))
        assertTrue(variables.isExpired("s"))
        assertNull(variables.expiresAt("o"))
        assertFalse(variables.isExpired("o"))
        // A top-level array and broken JSON both give the shared EMPTY instance.
        assertSame(ConnektVariables.EMPTY, parseConnektVariables("[1]"))
        assertSame(ConnektVariables.EMPTY, parseConnektVariables("{"))
    }

    @Test
    fun `removal counts only stored base names, drops their expiry keys and keeps the rest as written`() {
        val storage = ConnektVariablesStorageService.storagePath
        storage.parent.createDirectories()
        storage.writeText("""{"token": "t", "token#expiresAt": 5, "n": 1.0, "o": {"k": [true, null, 2.50]}}""")
        try {
            // Only token existed, so the count is 1, and its expiry key is removed with it.
            assertEquals(1, removeProperties(listOf("token", "missing")))
            // Whitespace is stripped so that only the content is compared. 1.0 and 2.50 keep their
            // written form.
            assertEquals("""{"n":1.0,"o":{"k":[true,null,2.50]}}""", storage.readText().replace(Regex("\\s"), ""))
            // Both keys are absent by now, so nothing counts.
            assertEquals(0, removeProperties(listOf("token#expiresAt", "n#expiresAt")))
        } finally {
            storage.deleteIfExists()
        }
    }
}
