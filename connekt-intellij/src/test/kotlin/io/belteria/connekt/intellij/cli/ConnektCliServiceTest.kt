/*
 * Checks how ConnektCliService reports the Connekt runtime's version, first from the normal
 * runtime and then from a shell script registered as the java binary of a JDK named "fake". The
 * script lets each case set the exit code, the error stream and the printed text separately. Every
 * case calls version(), which blocks on the suspending getConnektVersion.
 */
package io.belteria.connekt.intellij.cli

import com.intellij.openapi.projectRoots.ProjectJdkTable
import io.belteria.connekt.intellij.StandInIdeTest
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import standin.Ide
import standin.run.Jdk
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class ConnektCliServiceTest : StandInIdeTest() {
    /**
     * runBlocking lets the plain JUnit method wait for the suspending call and rethrows its
     * failure, which runCatching below then captures.
     */
    private fun version() = runBlocking { ConnektCliService.getInstance(Ide.project).getConnektVersion() }

    @Test
    fun `the CLI version is the runtime's`() {
        assertEquals("0.1.0", version().toString())
    }

    @Test
    fun `a failing exit, error output or unparsable output is an error`() {
        val home = projectDir.resolve("jdk")
        val java = home.resolve("bin").createDirectories().resolve("java")
        val jdk = Jdk("fake", home.toString(), "17")
        ProjectJdkTable.getInstance().addJdk(jdk)
        // The test relies on the evaluator settings naming the "fake" JDK, so that the service
        // launches the script written under home/bin/java.
        ConnektEvaluatorSettings.getInstance().state.jdk = "fake"
        try {
            // Each body prints something version-like but fails in one way: exit code 3, a line on
            // stderr, or text that is no version. A case that raised nothing would put null into
            // the list and fail the assertion.
            val errors = listOf("echo 1.0; exit 3", "echo 1.0; echo oops >&2", "echo unknown").map { body ->
                java.writeText("#!/bin/sh\n$body\n")
                java.toFile().setExecutable(true)
                runCatching { version() }.exceptionOrNull()?.message
            }
            assertEquals(listOf("Execution exited with non-zero value '3'", "Error output: oops\n", "Cannot parse version: unknown"), errors)
        } finally {
            ConnektEvaluatorSettings.getInstance().state.jdk = null
            ProjectJdkTable.getInstance().removeJdk(jdk)
        }
    }
}
