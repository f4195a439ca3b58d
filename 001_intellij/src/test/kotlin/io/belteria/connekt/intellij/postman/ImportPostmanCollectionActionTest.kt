package io.belteria.connekt.intellij.postman

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportPostmanCollectionActionTest : StandInIdeTest() {
    @Test
    fun `Import Postman Collection inserts all its requests, a missing file shows an error`() {
        file("t.connekt.kts", "val a = 1\n")
        val path = file("c.json", COLLECTION)
        val out = shell(
            "edit t.connekt.kts", "popup Import Requests", "answer ok field=Collection file:$path", "choose 2", "show",
            "answer ok field=Collection file:$path.none", "choose 2",
        )
        assertTrue(out.contains("val a = 1\n\nGET(\"https://h.io/users\") {\n    |\n}\nPOST(\"https://h.io/users\") {"), out)
        assertTrue(out.contains("error: Error\n  File '$path.none' does not exist"), out)
    }
}
