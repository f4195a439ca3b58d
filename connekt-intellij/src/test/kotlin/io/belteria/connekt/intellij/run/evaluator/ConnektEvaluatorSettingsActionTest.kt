/*
 * Checks that the evaluator settings dialog changes ConnektEvaluatorSettings and that the next Run
 * File uses those settings: the debug log and compile-only flags appear on the command line, or
 * the chosen JDK's java starts the run. The settings are one shared instance, so save copies their
 * state before each test. Afterwards, restore copies that state back and turns internal mode off.
 */
package io.belteria.connekt.intellij.run.evaluator

import com.intellij.openapi.projectRoots.ProjectJdkTable
import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Ide

class ConnektEvaluatorSettingsActionTest : StandInIdeTest() {
    private val saved = ConnektEvaluatorSettings.State()

    @BeforeEach
    fun save() = saved.copyFrom(ConnektEvaluatorSettings.getInstance().state)

    @AfterEach
    fun restore() {
        ConnektEvaluatorSettings.getInstance().state.copyFrom(saved)
        Ide.internalMode = false
    }

    @Test
    fun `debug log and compile-only ticked in the dialog reach the next run`() {
        // The dialog's debug log and compile-only checkboxes are exercised with internal mode on.
        Ide.internalMode = true
        file("a.connekt.kts", "val x = 1\n")
        val out = shell(
            "edit a.connekt.kts",
            "answer ok check=Debug log:true check=Compile only mode:true",
            "action connekt.EvaluatorSettings",
            "action connekt.run.file",
            "run",
        )

        assertTrue(out.contains("--debug-log --execution-mode COMPILE_ONLY"), out)
        assertTrue(out.contains("Compilation succeeded"), out)
    }

    @Test
    fun `the chosen JDK runs the script, a JDK gone from the machine stops the run`() {
        // The last JDK of the table is chosen, and the bin/java under its home path must start the
        // command.
        val jdk = ProjectJdkTable.getInstance().allJdks.last()
        file("a.connekt.kts", "val x = 1\n")
        val out = shell(
            "edit a.connekt.kts",
            "answer ok field=Connekt JDK:$jdk",
            "action connekt.EvaluatorSettings",
            "action connekt.run.file",
            "run",
        )
        assertTrue(out.contains("${jdk.homePath}/bin/java "), out)

        // Writing a name that matches no JDK straight into the state makes the next run stop with
        // a not-found message.
        ConnektEvaluatorSettings.getInstance().state.jdk = "gone-jdk"
        val gone = shell("action connekt.run.file")
        assertTrue(gone.contains("JDK 'gone-jdk' selected in the Connekt evaluator settings is not found"), gone)
    }
}
