/*
 * Tests background compilation of Connekt scripts by editing through the shell and polling the
 * toolbar's status text. A type error leads to "Compilation failed" and a details dialog, and very
 * large compiler output still settles. Edits are debounced, and they are ignored while the setting
 * is off.
 */
package io.belteria.connekt.intellij.daemon

import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test

class ConnektBackgroundCompilationsTest : StandInIdeTest() {
    /** Waits until the toolbar's compile status reads [status]. */
    private fun awaitStatus(status: String) {
        // Polls up to 240 times at 0.5 s, about two minutes, before failing. The "- " prefix and "
        // (" suffix tie the match to the whole status entry.
        repeat(240) { if (shell("wait 0.5", "toolbar").contains("- $status (")) return }
        fail<Unit>("status never became $status")
    }

    @Test
    fun `breaking the script shows its compile error in the status dialog, whose OK compiles again`() {
        ConnektEvaluatorSettings.getInstance().state.backgroundCompilation = true
        file("a.connekt.kts", "val x = 1\n")
        shell("edit a.connekt.kts", "caret 2:1", "type val y: Int = \"oops\"")
        awaitStatus("Compilation failed")

        // The OK answer is queued before the action opens the dialog. Pressing OK starts another
        // compile, so the status passes through Compiling... and then fails again.
        val out = shell("answer ok", "action connekt.BackgroundCompileStatus")
        assertTrue(out.contains("ERROR a.connekt.kts:2:14: Initializer type mismatch"), out)
        assertTrue(out.contains("Exit value: 1"), out)
        awaitStatus("Compiling...")
        awaitStatus("Compilation failed")
    }

    @Test
    fun `a compile whose output is longer than a pipe holds still completes`() {
        ConnektEvaluatorSettings.getInstance().state.backgroundCompilation = true
        // A thousand failing declarations make the compiler's error output exceed what a pipe
        // buffers, yet the status must still reach Compilation failed.
        file("a.connekt.kts", "val x = 1\n" + (1..1000).joinToString("") { "val y$it: Int = \"oops\"\n" })
        shell("edit a.connekt.kts", "type val z = 2\\n")
        awaitStatus("Compilation failed")
    }

    @Test
    fun `edits compile once 500 ms after the last one, and not at all while background compilation is off`() {
        file("a.connekt.kts", "val x = 1\n")
        // Off, as every test starts.
        shell("edit a.connekt.kts", "type val a = 1\\n", "wait 1")
        ConnektEvaluatorSettings.getInstance().state.backgroundCompilation = true
        assertTrue(shell("toolbar").contains("- Not compiled yet (icon AllIcons.Process.Step_1, enabled)"))

        // The two edits are 0.3 s apart, and the toolbar is read 0.35 s after the second, or 0.65
        // s after the first. A compile timed from the first edit would have started by then, but
        // one timed 500 ms from the last edit has not.
        val debounced = shell("type val b = 2\\n", "wait 0.3", "type val c = 3\\n", "wait 0.35", "toolbar")
        assertTrue(debounced.contains("- Not compiled yet ("), debounced)
        awaitStatus("Compiling...")
        awaitStatus("Compiled")
    }
}
