/*
 * Reads the shell's list of script definitions and libraries. The Connekt definition source, with
 * order -100, must come first and supply the connekt-runtime jars as the one library of
 * .connekt.kts scripts, while a plain .kts gets no library.
 */
package io.belteria.connekt.intellij.k2

import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ConnektScriptDefinitionSourceTest : StandInIdeTest() {
    private val source = "order=-100 from source io.belteria.connekt.intellij.k2.ConnektScriptDefinitionSource"

    @Test
    fun `the Connekt definition comes first with the runner jars, which Connekt scripts get as a library`() {
        file("a.connekt.kts", "val x = 1\n")
        file("b.kts", "val x = 1\n")
        val out = shell("definitions", "library a.connekt.kts", "library b.kts")
        val lines = out.lines()

        assertTrue(lines[0].endsWith(source), out)
        assertTrue(lines[1].contains(" connekt-runtime-"), out)
        assertTrue(lines[2].endsWith("from provider connekt.kts"), out)
        assertTrue(out.contains("1 libraries for a.connekt.kts\n   .connekt.kts definition dependencies\n"), out)
        assertTrue(out.contains("/connekt-runtime-"), out)
        assertTrue(out.contains("0 libraries for b.kts"), out)
    }

    @Test
    fun `in K1 mode the source gives the Connekt definition too`() {
        // The property is JVM-wide, so it is cleared in finally to keep later tests out of K1
        // mode. The project is opened again while the property is set.
        System.setProperty("idea.kotlin.plugin.use.k1", "true")
        try {
            val out = shell("open $projectDir", "definitions")
            assertTrue(out.contains(source), out)
        } finally {
            System.clearProperty("idea.kotlin.plugin.use.k1")
        }
    }
}
