/*
 * Renders a script's structure view through the shell and compares the text tree. Properties show
 * their name, while requests show their resolved path, their name in parentheses and their method
 * icon. Only useCase nodes have children, and those are just the request calls inside them.
 */
package io.belteria.connekt.intellij.structure

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ConnektRequestsStructureViewExtensionTest : StandInIdeTest() {
    private fun structure(script: String): String {
        file("s.connekt.kts", script)
        // Keeps only the text after the header line, so the expectations list just the nodes.
        return shell("edit s.connekt.kts", "structure").substringAfter("structure of s.connekt.kts:\n")
    }

    @Test
    fun `structure view shows requests with method icon, path and name, and use cases with their requests`() {
        val out = structure(
            """
            val host = "https://api.example"
            val users by GET("${'$'}host/users") { header("Content-Type", "application/json") }
            POST("${'$'}host/items")
            useCase("login") { POST("/login") }
            """.trimIndent()
        )
        // users is named after the property it is delegated to, and the plain POST has no name.
        assertEquals(
            """
              host
              https://api.example/users  (users)  [/icons/get.svg]
              https://api.example/items  [/icons/post.svg]
              login  [/icons/useCase.svg]
                /login  [/icons/post.svg]
            """.trimIndent(), out.trimIndent()
        )
    }

    @Test
    fun `only a use case has children, and they are its request calls`() {
        val out = structure(
            """
            useCase("flow") {
                GET("/a")
                println("between")
                DELETE("/b")
            }
            GET("/c") { POST("/nested") }
            """.trimIndent()
        )
        // println gives no node, and the POST nested in the GET's block is not listed under it.
        assertEquals(
            """
              flow  [/icons/useCase.svg]
                /a  [/icons/get.svg]
                /b  [/icons/delete.svg]
              /c  [/icons/get.svg]
            """.trimIndent(), out.trimIndent()
        )
    }
}
