/*
 * Checks the gutter markers of the LocalApiTest script, which sit on the GET and POST lines.
 * Before an environment is chosen, the menu offers the environments ahead of Run and Debug.
 * Afterwards, running the POST's marker passes its name and sends only that request.
 */
package io.belteria.connekt.intellij.run

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnektRunLineMarkerContributorTest : LocalApiTest() {
    @Test
    fun `the second request's marker offers the environments before run, then runs only that request by name`() {
        val menu = shell("edit api.connekt.kts", "marker 5")
        assertTrue(menu.contains("   -- Environment --\n1. Select 'local'\n2. Don't Use Environment\n   -- Run --\n3. Run 'items | api'\n4. Debug 'items | api'"), menu)
        assertEquals(listOf(3, 5), shell("markers").lines().map { it.substringBefore(':').toInt() })

        // The first marker 5 1 selects local; the reopened menu then starts at Run, so the second
        // marker 5 1 runs the request.
        val out = shell("marker 5 1", "marker 5", "marker 5 1", "run")
        assertTrue(out.contains("1. Run 'items | api'\n2. Debug 'items | api'"), out)
        assertTrue(out.contains("--request-name items --env-name local"), out)
        assertTrue(out.contains("🟢 POST $host/items → 201"), out)
        assertFalse(out.contains("/users"), out)
    }
}
