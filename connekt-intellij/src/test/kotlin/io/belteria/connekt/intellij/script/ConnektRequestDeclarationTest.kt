/*
 * Checks how a script's request declarations are found, which of them are registrable as run
 * targets, and how coordinates map to and from them. The first test runs both directions on the
 * EDT. The second uses calls that do not resolve and shows that they are found off the EDT but not
 * on it.
 */
package io.belteria.connekt.intellij.script

import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.run.DeclarationCoordinates.Name
import io.belteria.connekt.intellij.run.DeclarationCoordinates.OrderNumber
import org.jetbrains.kotlin.psi.KtFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Ide

class ConnektRequestDeclarationTest : StandInIdeTest() {
    private fun script(text: String): KtFile {
        file("s.connekt.kts", text)
        return openPsi("s.connekt.kts") as KtFile
    }

    /**
     * Gives the first line of a declaration, or null when none was found, so a failed lookup shows
     * as null in the list.
     */
    private val ConnektRequestDeclaration?.firstLine get() = this?.element?.text?.lineSequence()?.first()

    @Test
    fun `only top-level declarations are registrable, numbered in order unless they have a name`() {
        val file = script(
            """
            GET("/first")
            val second by POST("/second")
            useCase("third") { GET("/in-use-case") }
            fun helper() { GET("/in-function") }
            object Holder { val r = GET("/in-object") }
            PUT("/fourth") { GET("/in-request") }
            DELETE("/fifth", name = "fifth")
            """.trimIndent()
        )
        // on the EDT, as the shell and the editor actions call them
        val (registrable, found) = Ide.onEdt {
            val script = file.toConnektScript()!!
            // Every top-level declaration takes a number, named or not, so PUT is fourth. A
            // declaration with a property name, a name argument or a use-case name is addressed by
            // that name instead. Calls inside functions, objects and other requests are not
            // registrable.
            file.script!!.findRequestDeclarations().filter { it.isRegistrable }.map { "${it.firstLine} ${it.getCoordinates(script)}" } to
                listOf(OrderNumber(4), Name("third"), OrderNumber(6)).map { script.getRequestDeclaration(it).firstLine }
        }
        assertEquals(
            listOf(
                """GET("/first") OrderNumber(number=1)""",
                """POST("/second") Name(name=second)""",
                """useCase("third") { GET("/in-use-case") } Name(name=third)""",
                """PUT("/fourth") { GET("/in-request") } OrderNumber(number=4)""",
                """DELETE("/fifth", name = "fifth") Name(name=fifth)""",
            ), registrable
        )
        // The lookups give PUT for number 4, the useCase for the name third, and null for number
        // 6, since there are only five declarations.
        assertEquals(listOf("""PUT("/fourth") { GET("/in-request") }""", """useCase("third") { GET("/in-use-case") }""", null), found)
    }

    @Test
    fun `an unresolved call counts by the names the runner jars annotate, and never on the EDT`() {
        // GET(42) does not type-check and oauth is no request call; off the EDT, GET is still
        // found and oauth is not.
        val script = script("GET(42)\noauth(\"token\")\n").script!!
        assertEquals(listOf("GET(42)"), script.findRequestDeclarations().map { it.firstLine })
        assertEquals(emptyList<String>(), Ide.onEdt { script.findRequestDeclarations().map { it.firstLine } })
    }
}
