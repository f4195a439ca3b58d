/*
 * Names the live templates of the Connekt group and inserts one into a script's editor.
 * runTemplate first finishes any active template. It then moves the caret to the first line end at
 * script top level and opens a fresh line if that line has text. Finally it starts the template,
 * all inside one write command.
 */
package io.belteria.connekt.intellij.template

import com.intellij.codeInsight.template.TemplateManager
import com.intellij.codeInsight.template.impl.TemplateImpl
import com.intellij.codeInsight.template.impl.TemplateManagerImpl
import com.intellij.codeInsight.template.impl.TemplateSettings
import com.intellij.ide.util.EditorHelper
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.ex.util.EditorUtil
import com.intellij.psi.util.PsiUtilCore
import com.intellij.util.DocumentUtil
import io.belteria.connekt.intellij.script.ConnektScript
import org.jetbrains.kotlin.psi.KtScript

object ConnektLiveTemplateKeys {
    const val GET = "get"

    const val POST_BODY = "post"
    const val POST_FORM = "post:form"

    const val DELETE = "delete"

    const val PATCH = "patch"
    const val HEAD = "head"
    const val TRACE = "trace"
    const val PUT = "put"

    const val OPTIONS = "options"
    const val REQUEST = "request"

    fun getConnektTemplate(key: String): TemplateImpl {
        // Throws NullPointerException if the Connekt group has no template with this key.
        return TemplateSettings.getInstance().getTemplate(key, "Connekt")!!
    }
}

fun ConnektScript.runTemplate(template: TemplateImpl, editor: Editor = EditorHelper.openInEditor(ktFile)) {
    WriteCommandAction.writeCommandAction(ktFile)
        .withName("Run template ${template.presentation}")
        .run<RuntimeException> {
            val templateState = TemplateManagerImpl.getTemplateState(editor)
            // gotoEnd(false) finishes a running template so the new one does not start inside its
            // fields.
            templateState?.gotoEnd(false)

            val caret = editor.caretModel.primaryCaret
            val offset = calcMemberOffset(caret.logicalPosition.line, editor)
            caret.moveToOffset(offset)

            val line = caret.logicalPosition.line
            // On a non-empty line, the caret goes to the line end and the Enter handler adds a new
            // line. The template then starts on an empty line.
            if (!DocumentUtil.isLineEmpty(editor.document, line)) {
                val lineEndOffset = DocumentUtil.getLineEndOffset(caret.offset, editor.document)
                caret.moveToOffset(lineEndOffset)
                (EditorActionManager.getInstance().getActionHandler(IdeActions.ACTION_EDITOR_ENTER))
                    .execute(
                        editor, caret, EditorUtil.getEditorDataContext(editor)
                    )
            }
            TemplateManager.getInstance(ktFile.project).runTemplate(editor, template)
        }
}

// recursively finds the first line end, from the specified line on, that lies at script top level
private fun ConnektScript.calcMemberOffset(line: Int, editor: Editor): Int {
    val lineEndOffset = editor.document.getLineEndOffset(line)
    val parent = PsiUtilCore.getElementAtOffset(ktFile, lineEndOffset).parent
    // The grandparent is the KtScript only when the leaf at the line end sits directly in the
    // script body, outside any nested declaration or call.
    val isScriptTopLevelPosition = parent?.parent is KtScript
    if (isScriptTopLevelPosition) return lineEndOffset
    val nextLine = line + 1
    // On the last line the search stops and returns that line's end, even if it is nested.
    if (nextLine >= editor.document.lineCount) return lineEndOffset
    return calcMemberOffset(nextLine, editor)
}
