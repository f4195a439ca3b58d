package io.belteria.connekt.intellij.curl

import com.intellij.execution.configurations.JavaParameters
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import com.intellij.util.io.awaitExit
import io.belteria.connekt.intellij.cli.connektParams
import io.belteria.connekt.intellij.cli.connektRunScriptJavaParameters
import io.belteria.connekt.intellij.cli.env
import io.belteria.connekt.intellij.cli.ExecutionMode
import io.belteria.connekt.intellij.script.ConnektRequestDeclaration
import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.parseConnektRequestDeclaration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtElement

// Walks up from the caret through the PSI parents and returns the first enclosing request declaration
private fun findRequestDeclarationAtCaret(file: PsiFile, editor: Editor): ConnektRequestDeclaration? {
    val psiElement = file.findElementAt(editor.caretModel.offset)
    // A null element yields an empty sequence, so the result is null. Otherwise the innermost
    // matching ancestor wins, and the walk stops at the root, whose parent is null.
    return generateSequence(psiElement) { it.parent }
        .filterIsInstance<KtElement>()
        .mapNotNull { parseConnektRequestDeclaration(it) }
        .firstOrNull()
}

private suspend fun ConnektScript.runConvertToCurlCommand(requestNumber: Int): Process {
    val process = project.connektRunScriptJavaParameters(ktFile.virtualFile.toNioPath()) {
        connektParams {
            requestNumber(requestNumber)
            executionMode(ExecutionMode.CURL)
            env(envSelection)
        }
    }.toCommandLine()
        .createProcess()

    // Waits on the IO dispatcher until the process exits, so callers receive a finished process
    // whose exit code is available.
    withContext(Dispatchers.IO) {
        process.awaitExit()
    }

    return process
}
