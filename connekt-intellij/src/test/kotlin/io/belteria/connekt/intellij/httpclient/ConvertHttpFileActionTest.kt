/*
 * Tests the banner on an .http file: its convert action writes api.connekt.kts next to the file
 * with one request block per ### section, and Dismiss leaves no banner.
 */
package io.belteria.connekt.intellij.httpclient

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConvertHttpFileActionTest : StandInIdeTest() {
    @Test
    fun `the banner of an http file converts it into a script beside it, and Dismiss hides the banner`() {
        file("api.http", "GET https://h.io/a\n\n###\nDELETE https://h.io/b\n")
        val out = shell("edit api.http", "banners", "banner Convert to Connekt script", "show")
        assertTrue(out.contains("banner [Promo]: This file can be converted to Connekt script  [Convert to Connekt script]  [Dismiss]"), out)
        // The ### separator disappears, and each request becomes a method call on its URL with a
        // block of its own.
        assertTrue(out.contains("--- api.connekt.kts ---\n\nGET(\"https://h.io/a\") {\n    |\n}\nDELETE(\"https://h.io/b\") {\n"), out)
        assertEquals("no banners", shell("edit api.http", "banner Dismiss", "banners").lines().last())
    }
}
