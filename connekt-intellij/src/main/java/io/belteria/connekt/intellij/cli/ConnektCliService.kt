/*
 * Runs the Connekt evaluator in a child JVM on the project's JDK with only the version flag, and
 * parses its standard output into a Version. The result is checked in order: zero exit code, then
 * an empty error stream, then a parsable version string. Any failed check throws
 * IllegalArgumentException.
 */
package io.belteria.connekt.intellij.cli

import com.intellij.execution.configurations.JavaParameters
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Version
import com.intellij.util.io.awaitExit

import io.belteria.connekt.intellij.run.evaluator.ConnektJdkProvider

@Service(Service.Level.PROJECT)
class ConnektCliService(private val project: Project) {
    suspend fun getConnektVersion(): Version {
        val javaParameters = JavaParameters {
            jdk = ConnektJdkProvider.getInstance(project).provideJdkOrThrow()

            connektCommand {
                version()
            }
        }

        val process = javaParameters.toCommandLine().createProcess()
        val exitCode = process.awaitExit()
        require(exitCode == 0) {
            "Execution exited with non-zero value '$exitCode'"
        }

        val errorOutput = process.errorReader().readText()
        require(errorOutput.isBlank()) {
            "Error output: $errorOutput"
        }

        val versionOutput = process.inputReader().readText().trim()
        // The output is trimmed first so that a trailing newline does not break parsing, and a
        // null parse result becomes an exception.
        return requireNotNull(Version.parseVersion(versionOutput)) {
            "Cannot parse version: $versionOutput"
        }
    }

    companion object {
        /**
         * Returns the single project-level instance.
         */
        fun getInstance(project: Project): ConnektCliService {
            return project.service()
        }
    }
}
