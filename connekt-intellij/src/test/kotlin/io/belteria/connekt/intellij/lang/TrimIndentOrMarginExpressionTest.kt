/*
 * Checks TrimIndentOrMarginExpression on each dot-qualified call of a script: trimIndent gives its
 * receiver string, trimMargin gives the text after its default or given prefix, and any other call
 * gives null, shown here as none.
 */
package io.belteria.connekt.intellij.lang

import com.intellij.psi.util.PsiTreeUtil
import io.belteria.connekt.intellij.StandInIdeTest
import org.jetbrains.kotlin.psi.KtDotQualifiedExpression
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TrimIndentOrMarginExpressionTest : StandInIdeTest() {
    @Test
    fun `trimIndent and trimMargin calls give their string without the margin prefix, other calls nothing`() {
        file(
            "s.connekt.kts",
            """
            POST("/a") { body("{}".trimIndent()) }
            POST("/b") { body("|[1]".trimMargin()) }
            POST("/c") { body("#[2]".trimMargin("#")) }
            POST("/d") { body("{}".uppercase()) }
            """.trimIndent()
        )
        // In this script only the four receiver-dot-call bodies are dot-qualified, so the results
        // line up one-to-one with the requests.
        val calls = PsiTreeUtil.findChildrenOfType(openPsi("s.connekt.kts"), KtDotQualifiedExpression::class.java)
        assertEquals(listOf("{}", "[1]", "[2]", "none"), calls.map { TrimIndentOrMarginExpression(it)?.evaluateString() ?: "none" })
    }
}
