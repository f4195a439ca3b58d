/*
 * Checks that ContentTypeAnalyzer.findContentType, given the argument of a body call, returns the
 * Content-Type set by a header call in the same request block. That header may be written as name
 * and value, or as a pair with a lower-case name; a block that sets only another header gives
 * null.
 */
package io.belteria.connekt.intellij.lang

import com.intellij.psi.util.PsiTreeUtil
import io.belteria.connekt.intellij.StandInIdeTest
import org.jetbrains.kotlin.psi.KtCallExpression
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ContentTypeAnalyzerTest : StandInIdeTest() {
    @Test
    fun `the Content-Type header of the enclosing request block, by name and value or as a pair`() {
        file(
            "s.connekt.kts",
            """
            POST("/a") { header("Content-Type", "application/json"); body("{}") }
            POST("/b") { header("content-type" to "text/csv"); body("x,y") }
            POST("/c") { header("Accept", "text/plain"); body("z") }
            """.trimIndent()
        )
        val bodies = PsiTreeUtil.findChildrenOfType(openPsi("s.connekt.kts"), KtCallExpression::class.java).filter { it.calleeExpression?.text == "body" }
        // Bodies are collected in tree order, so the expected list follows the three requests from
        // top to bottom.
        assertEquals(listOf("application/json", "text/csv", null), bodies.map { ContentTypeAnalyzer.findContentType(it.valueArguments[0].getArgumentExpression()!!) })
    }
}
