/*
 * Holds the COLLECTION fixture used by the Postman action tests and checks
 * PostmanCollectionConverter.parse directly, outside the IDE. Its test feeds one collection that
 * mixes a folder, URL objects and strings, headers, a form-data body and a raw body. It then
 * compares the result, in order, with ConnektRequestTemplateModel values.
 */
package io.belteria.connekt.intellij.postman

import io.belteria.connekt.intellij.template.ConnektRequestTemplateModel
import io.belteria.connekt.intellij.template.RequestBody
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** A collection with a folder, for the job tests. */
const val COLLECTION = """{"info": {"_postman_id": "1", "name": "c"}, "item": [
  {"name": "folder", "item": [{"name": "list", "request": {"method": "GET", "url": "https://h.io/users"}}]},
  {"name": "create", "request": {"method": "POST", "url": "https://h.io/users", "body": {"mode": "raw", "raw": "{\"a\": 1}"}}}]}"""

class PostmanCollectionConverterTest {
    @Test
    fun `folders flatten in order, url objects, headers, form and raw bodies, requests without method dropped`() {
        // A dollar sign held in a Char lets the expected strings contain $name markers without the
        // test's own string templates expanding them.
        val d = '$'
        val collection = """{"item": [
          {"name": "f", "item": [{"name": "a", "request": {"method": "GET", "url": {"host": ["{{sub}}", "h", "io"], "path": ["v1", "users"], "query": [{"key": "q", "value": "{{q}}"}, {"key": "f", "value": null}, {"key": "g"}]}}}]},
          {"name": "b", "request": {"method": "POST", "url": {"protocol": "http", "host": "h.io", "path": "/up"},
            "header": [{"key": "X-A", "value": "1"}, {"key": "X-B"}], "body": {"mode": "formdata", "formdata": [
              {"key": "t", "type": "text", "value": "{{v}}", "contentType": "text/plain"}, {"key": "f", "type": "file", "src": "/a"}]}}},
          {"name": "c", "request": {"method": "PUT", "url": "{{base}}/c", "body": {"mode": "raw", "raw": "{\"a\": \"{{v}}\"}"}}},
          {"name": "d", "request": {"url": "https://h.io/d"}}]}"""
        // Every {{name}} becomes $name and lands in variables. A URL object with no protocol gets
        // https, hosts join with dots and paths with slashes. Query values that are null or absent
        // become an empty quoted string, and X-B keeps a null value. Only the text part of the
        // form data survives, and d, which has no method, is dropped.
        assertEquals(
            listOf(
                ConnektRequestTemplateModel("GET", emptyList(), "https://${d}sub.h.io/v1/users", listOf("q" to "\"${d}q\"", "f" to "\"\"", "g" to "\"\""), variables = setOf("sub", "q")),
                ConnektRequestTemplateModel(
                    "POST", emptyList(), "http://h.io/up", headers = listOf("X-A" to "1", "X-B" to null), variables = setOf("v"),
                    body = RequestBody.Multipart(listOf(RequestBody.Multipart.Part.Text("t", "text/plain", "${d}v"))),
                ),
                ConnektRequestTemplateModel("PUT", emptyList(), "${d}base/c", variables = setOf("base", "v"), body = RequestBody.Text("{\"a\": \"${d}v\"}")),
            ),
            PostmanCollectionConverter().parse(collection),
        )
    }
}
