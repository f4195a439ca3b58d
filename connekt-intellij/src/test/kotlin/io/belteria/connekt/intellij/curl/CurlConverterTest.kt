/*
 * Feeds curl command lines to CurlConverter.parse and checks the request model it returns. The
 * checks cover header pairs, method and body, host values, path, quoted query parameters and the
 * set of template variables taken from {{name}} markers.
 */
package io.belteria.connekt.intellij.curl

import io.belteria.connekt.intellij.template.RequestBody
import io.belteria.connekt.intellij.template.RequestBody.Multipart.Part
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CurlConverterTest {
    private fun parse(command: String) = CurlConverter().parse(command)

    @Test
    fun `quotes, escapes, line continuations and a pipe split the command as a shell does`() {
        // d holds a dollar sign so the Kotlin string can carry a literal backslash-dollar without
        // forming a template.
        val d = '$'
        // The shell text is read as a POSIX shell reads it. Inside double quotes \" becomes ", \\
        // becomes \, \$ becomes $ and \q keeps its backslash, while single quotes keep \n as two
        // characters. A backslash-newline joins the lines, and an unquoted | ends the curl
        // command, so grep's -H is not a header while the quoted 1|2 stays.
        val m = parse("curl 'https://h.io/p' -H \"A: \\\"x\\\" \\\\ \\${d}y \\q\" -H 'B: \\n' \\\n  -H \"C: 1|2\" | grep -H 'D: 1'")
        assertEquals(listOf("A" to "\"x\" \\ ${d}y \\q", "B" to "\\n", "C" to "1|2"), m.headers)
    }

    @Test
    fun `data parts join with ampersands and make a POST unless a method is given, url-encoded as curl does`() {
        val m = parse("curl h.io/f -d a=1 --data-raw b=2 --data-urlencode 'q=a b&c' --data-urlencode '=x y' --data-urlencode '{{v}} z'")
        assertEquals("POST" to RequestBody.Text("a=1&b=2&q=a+b%26c&x+y&\$v+z"), m.method to m.body)
        assertEquals(listOf("http://h.io"), m.hostValues)
        // An explicit -X wins over the POST that data implies.
        assertEquals("GET", parse("curl -X GET https://h.io -d a=1").method)
    }

    @Test
    fun `basic auth is encoded unless it holds variables`() {
        assertEquals(listOf("Authorization" to "Basic dXNlcjpwYXNz"), parse("curl -u user:pass https://h.io").headers)
        // The --user= form is accepted too. With {{u}} and {{p}} in it, the value stays as $u:$p
        // instead of being encoded, and both names join the variables.
        val m = parse("curl --user={{u}}:{{p}} https://h.io")
        assertEquals(listOf("Authorization" to "Basic \$u:\$p"), m.headers)
        assertEquals(setOf("u", "p"), m.variables)
    }

    @Test
    fun `form parts become text and file parts, and take the place of data`() {
        // -F turns the body into multipart, so -d x=1 is dropped. A file part's filename is the
        // last path segment (a.txt) unless ;filename= gives one (c.pdf). -F bad has no =, yields
        // no part and leaves three parts in all.
        val m = parse("curl https://h.io -d x=1 -F name={{n}} -F 'up=@/tmp/a.txt;type=text/plain' -F 'doc=@x/b.pdf;filename=c.pdf' -F bad")
        val parts = (m.body as RequestBody.Multipart).parts
        assertEquals(Part.Text("name", null, "\$n"), parts[0])
        assertEquals(
            listOf(listOf("\"up\"", "\"a.txt\"", "\"/tmp/a.txt\""), listOf("\"doc\"", "\"c.pdf\"", "\"x/b.pdf\"")),
            parts.drop(1).map { (it as Part.File).run { listOf(name, filename, file).map { p -> p.render() } } },
        )
        assertEquals(3, parts.size)
    }

    @Test
    fun `the URL splits into host, path and quoted query parameters, and a command without one is refused`() {
        // The port stays in the host value, {{id}} in the path becomes $id, and query values
        // become quoted strings.
        val m = parse("curl --url 'https://h.io:8080/a/{{id}}?x=1&y={{v}}'")
        assertEquals(listOf("https://h.io:8080"), m.hostValues)
        assertEquals("/a/\$id", m.path)
        assertEquals(listOf("x" to "\"1\"", "y" to "\"\$v\""), m.queryParams)
        assertEquals(setOf("id", "v"), m.variables)
        // A bare flag gets an empty quoted value, and the trailing & adds no parameter.
        assertEquals(listOf("flag" to "\"\"", "b" to "\"1\""), parse("curl 'https://h.io/a?flag&b=1&'").queryParams)
        // A command with no URL makes parse throw IllegalArgumentException.
        assertThrows<IllegalArgumentException> { parse("curl -X POST -d a=1") }
    }
}
