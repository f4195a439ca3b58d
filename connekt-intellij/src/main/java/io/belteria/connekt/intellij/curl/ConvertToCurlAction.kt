package io.belteria.connekt.intellij.curl

import com.intellij.codeInsight.hint.HintManager
import com.intellij.execution.configurations.JavaParameters
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.EDT
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiFile
import com.intellij.util.io.awaitExit
import io.belteria.connekt.intellij.ConnektCoroutineScopeService
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.cli.connektParams
import io.belteria.connekt.intellij.cli.connektRunScriptJavaParameters
import io.belteria.connekt.intellij.cli.env
import io.belteria.connekt.intellij.cli.ExecutionMode
import io.belteria.connekt.intellij.script.ConnektRequestDeclaration
import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.getRequestDeclarationNumber
import io.belteria.connekt.intellij.script.parseConnektRequestDeclaration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.kotlin.psi.KtElement

// Walks up from the caret through the PSI parents and returns the first enclosing request declaration
private fun findRequestDeclarationAtCaret(file: PsiFile, editor: Editor): ConnektRequestDeclaration? {
    val psiElement = file.findElementAt(editor.caretModel.offset)
    // A null element yields an empty sequence, so the result is null. Otherwise the innermost
    // matching ancestor wins, and the walk stops at the root, whose parent is null.
    return generateSequence(psiElement) { it.parent }
        .filterIsInstance<KtElement>()
        .mapNotNull { it.parseConnektRequestDeclaration() }
        .firstOrNull()
}

private suspend fun ConnektScript.runConvertToCurlCommand(requestNumber: Int): Triple<Int, String, String> {
    val process = connektRunScriptJavaParameters(project, ktFile.virtualFile.toNioPath()) {
        connektParams {
            requestNumber(requestNumber)
            executionMode(ExecutionMode.CURL)
            env(envSelection)
        }
    }.toCommandLine()
        .createProcess()

    // Reads both pipes on the IO dispatcher while the process runs, so output longer than a pipe
    // holds can't block it, then gives callers its exit code and trimmed output and error output.
    return withContext(Dispatchers.IO) {
        val errorOutput = async { process.errorReader().readText() }
        val output = process.inputReader().readText()
        Triple(process.awaitExit(), output.trim(), errorOutput.await().trim())
    }
}

/**
 * Shows the request at the caret as the curl command the runtime prints for it in CURL mode.
 */
class ConvertToCurlAction : AnAction("Convert to cURL", "Shows the request at the caret as a curl command", AllIcons.Actions.Copy) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = e.getConnektScript() != null && e.getData(PlatformDataKeys.EDITOR) != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        val script = e.getConnektScript() ?: return
        val editor = e.getData(PlatformDataKeys.EDITOR) ?: return
        // Only a declaration the runtime numbers can be selected by its number.
        val declaration = findRequestDeclarationAtCaret(script.ktFile, editor)?.takeIf { it.isRegistrable }
        if (declaration == null) {
            HintManager.getInstance().showErrorHint(editor, "Place the caret inside a request")
            return
        }
        val requestNumber = script.getRequestDeclarationNumber(declaration)
        ConnektCoroutineScopeService.coroutineScope.launch {
            val (exitValue, output, errorOutput) = script.runConvertToCurlCommand(requestNumber)
            withContext(Dispatchers.EDT) {
                if (exitValue == 0) {
                    Messages.showInfoMessage(script.project, output, "cURL Command")
                } else {
                    Messages.showErrorDialog(script.project, errorOutput.ifBlank { output }, "cURL Command")
                }
            }
        }
    }
}
