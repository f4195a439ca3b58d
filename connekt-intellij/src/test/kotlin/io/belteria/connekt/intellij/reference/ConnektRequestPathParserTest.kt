/*
 * Checks which string literals ConnektRequestPathParser takes as a request URL, and which method
 * it pairs with each. Positional and named path arguments count, as do the generic request call
 * and a call inside a useCase block. The host value, header and name arguments, the use-case name
 * and a parenthesized path do not count.
 */
package io.belteria.connekt.intellij.reference

import com.intellij.psi.util.PsiTreeUtil
import io.belteria.connekt.intellij.StandInIdeTest
import org.jetbrains.kotlin.psi.KtStringTemplateExpression
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConnektRequestPathParserTest : StandInIdeTest() {
    @Test
    fun `a request path literal gives its URL and the request's method, other strings nothing`() {
        file(
            "s.connekt.kts",
            """
            val host = "https://api.example"
            GET("${'$'}host/users") { header("Accept", "text/plain") }
            POST(name = "add", path = "/items")
            request("PATCH", "/custom")
            useCase("login") { PUT("/in-use-case") }
            DELETE(("/parenthesized"))
            """.trimIndent()
        )
        val strings = PsiTreeUtil.findChildrenOfType(openPsi("s.connekt.kts"), KtStringTemplateExpression::class.java)
        val found = strings.mapNotNull { s -> ConnektRequestPathParser.parseRequestInfoIfUrlExpression(s)?.let { "${it.url} ${it.method}" } }
        // The GET's $host is resolved to the host property's value, and request("PATCH", ...)
        // yields its path with a null method.
        assertEquals(listOf("https://api.example/users GET", "/items POST", "/custom null", "/in-use-case PUT"), found)
    }
}
