package io.belteria.connekt.intellij

import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import standin.Answers
import standin.Ide
import standin.Shell
import standin.Ui
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/**
 * Base of the plugin's tests: each test opens a fresh folder as the project in the stand-in IDE,
 * which loads the plugin from its plugin.xml, and drives it the way a user does, through the shell.
 */
abstract class StandInIdeTest {
    @TempDir
    lateinit var projectDir: Path

    @BeforeEach
    fun openProject() {
        Answers.clear()
        Shell.execute("open $projectDir")
        // Every edit of a script would start a compile in the background; the tests of background
        // compilation turn it on.
        ConnektEvaluatorSettings.getInstance().state.backgroundCompilation = false
    }

    /** Writes [text] to [path] under the project folder. */
    fun file(path: String, text: String): Path =
        projectDir.resolve(path).also { it.parent.createDirectories(); it.writeText(text) }

    /** Runs the commands and returns what the shell printed for them. */
    fun shell(vararg commands: String): String {
        Ui.clear()
        commands.forEach { Shell.execute(it) }
        return Ui.lines.joinToString("\n")
    }

    /** Opens [path] in an editor, as `edit` does, and returns its PSI from the open project. */
    fun openPsi(path: String): PsiFile {
        shell("edit $path")
        val editor = FileEditorManager.getInstance(Ide.project).selectedTextEditor!!
        return PsiDocumentManager.getInstance(Ide.project).getPsiFile(editor.document)!!
    }
}
