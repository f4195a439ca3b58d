/*
 * Runs the Postman conversion action on a JSON file that is not a collection and on the shared
 * COLLECTION, then shows the script it writes.
 */
package io.belteria.connekt.intellij.postman

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConvertPostmanCollectionActionTest : StandInIdeTest() {
    @Test
    fun `a Postman collection converts into a script beside it, other JSON files are not offered it`() {
        file("api.json", COLLECTION)
        file("other.json", """{"info": {"name": "x"}}""")
        val out = shell("action connekt.ConvertPostmanCollection in other.json", "action connekt.ConvertPostmanCollection in api.json", "show")
        // other.json holds only an info object and must see the action hidden.
        assertTrue(out.contains("[Convert Postman Collection to Connekt Script] hidden"), out)
        // The script is named after api.json and starts with the request from inside the folder,
        // followed by the top-level POST with its raw body.
        assertTrue(out.contains("--- api.connekt.kts ---\n\nGET(\"https://h.io/users\") {\n    |\n}\nPOST(\"https://h.io/users\") {\n    body(\n        \"\"\"\n        {\"a\": 1}"), out)
    }
}
