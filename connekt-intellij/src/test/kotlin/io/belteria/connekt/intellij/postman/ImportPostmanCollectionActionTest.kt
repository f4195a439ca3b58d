/*
 * Drives Import Requests in a script that already has text, answering the collection path in the
 * dialog. It checks that the requests are inserted, that a path that does not exist ends in an
 * error, and that two requests whose headers have no value are imported side by side.
 */
package io.belteria.connekt.intellij.postman

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportPostmanCollectionActionTest : StandInIdeTest() {
    @Test
    fun `Import Postman Collection inserts all its requests, a missing file shows an error`() {
        file("t.connekt.kts", "val a = 1\n")
        val path = file("c.json", COLLECTION)
        // The second import answers with the path plus .none, a file that is never written, to
        // reach the error.
        val out = shell(
            "edit t.connekt.kts", "popup Import Requests", "answer ok field=Collection file:$path", "choose 2", "show",
            "answer ok field=Collection file:$path.none", "choose 2",
        )
        // The imported requests follow the existing line after one blank line, with the folder's
        // GET before the POST.
        assertTrue(out.contains("val a = 1\n\nGET(\"https://h.io/users\") {\n    |\n}\nPOST(\"https://h.io/users\") {"), out)
        assertTrue(out.contains("error: Error\n  File '$path.none' does not exist"), out)

        // Blank headers of two requests stay apart: the first keeps its own default.
        val blank = file("b.json", """{"item": [{"request": {"method": "POST", "url": "https://h.io/a", "header": [{"key": "Content-Type"}]}},
            {"request": {"method": "GET", "url": "https://h.io/b", "header": [{"key": "X-B"}]}}]}""")
        val headers = shell("answer ok field=Collection file:$blank", "popup Import Requests", "choose 2", "show")
        assertTrue(headers.contains("header(\"Content-Type\", \"application/json\")\n    |\n}\nGET(\"https://h.io/b\") {\n    header(\"X-B\", \"\")"), headers)
    }
}
