// Stand-in for IntelliJ's EditorActionManager and EditorActionHandler: editor action handlers by id (Enter breaks the line keeping its indent).
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
    fun execute(editor: Editor, contextCaret: Caret?, dataContext: DataContext?) = doExecute(editor, contextCaret, dataContext)

    protected open fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {}

    open fun isEnabled(editor: Editor, caret: Caret?, dataContext: DataContext?): Boolean = true
}

open class EditorActionManager {
    private val handlers = mutableMapOf<String, EditorActionHandler>(IdeActions.ACTION_EDITOR_ENTER to EnterHandler())

    open fun getActionHandler(actionId: String): EditorActionHandler =
        handlers[actionId] ?: throw IllegalArgumentException("no editor action handler $actionId")

    open fun setActionHandler(actionId: String, handler: EditorActionHandler): EditorActionHandler? = handlers.put(actionId, handler)

    private class EnterHandler : EditorActionHandler() {
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            val c = caret ?: editor.caretModel.currentCaret
            val document = editor.document
            val offset = c.offset
            val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
            val indent = document.charsSequence.subSequence(lineStart, offset).takeWhile { it == ' ' || it == '\t' }
            val enter = Runnable {
                document.insertString(offset, "\n$indent")
                c.moveToOffset(offset + 1 + indent.length)
            }
            if (ApplicationManager.getApplication().isWriteAccessAllowed) enter.run()
            else WriteCommandAction.runWriteCommandAction(editor.project, enter)
        }
    }

    companion object {
        private val instance = EditorActionManager()

        @JvmStatic
        fun getInstance(): EditorActionManager = instance
    }
}
