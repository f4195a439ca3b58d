/*
 * Opens each bundled example from the Examples popup and checks that it becomes a read-only
 * scratch under the Connekt scratch root. Each scratch must have a connekt.env.json beside it and
 * the test environment selected. Two further popup items open web pages.
 */
package io.belteria.connekt.intellij.examples

import com.intellij.ide.scratch.ScratchFileService
import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.scratch.ConnektScratchUtils
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

class ConnektExamplesActionGroupTest : StandInIdeTest() {
    @Test
    fun `each example opens as a read-only scratch with the test environment, and the links open in the browser`() {
        file("api.connekt.kts", "GET(\"/a\")\n")
        shell("edit api.connekt.kts")
        val root = ScratchFileService.getInstance().getRootPath(ConnektScratchUtils.rootType)
        // Popup items are numbered from 1 in the order of CLASSPATH_EXAMPLE_PATHS, and each
        // scratch keeps its path under the scratch root.
        for ((n, path) in ExampleSet.CLASSPATH_EXAMPLE_PATHS.withIndex()) {
            val out = shell("popup Examples", "choose ${n + 1}", "editors", "toolbar")
            val scratch = File("$root/$path")
            assertTrue(out.contains("* $scratch\n") && File(scratch.parent, "connekt.env.json").exists(), out)
            // read-only: no request can be added
            assertTrue(out.contains("- GET (icon /icons/get.svg, hidden)") && out.contains("- Environment: test (enabled"), out)
        }
        // Items 6 and 7 are the links. Only lines reporting a browser opening are kept, and they
        // are compared in order.
        val links = shell("popup Examples", "choose 6", "popup Examples", "choose 7").lines().filter { it.startsWith("browser:") }
        assertTrue(links == listOf("browser: https://product.example/http-client", "browser: https://chat.example/support"), "$links")
    }
}
