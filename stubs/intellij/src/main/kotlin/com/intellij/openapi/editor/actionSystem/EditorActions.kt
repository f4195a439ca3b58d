// Stand-in for IntelliJ's EditorActionManager and EditorActionHandler: the Enter handler, which breaks the line keeping its indent.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor

abstract class EditorActionHandler {
    fun execute(editor: Editor, contextCaret: Caret?, dataContext: DataContext?) = doExecute(editor, contextCaret, dataContext)

    protected abstract fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?)
}

class EditorActionManager private constructor() {
    private val handlers = mapOf<String, EditorActionHandler>(IdeActions.ACTION_EDITOR_ENTER to EnterHandler())

    /**
     * Only the Enter action has a handler in this stub, so any other id throws
     * NoSuchElementException, while IntelliJ has handlers for all its editor actions.
     */
    fun getActionHandler(actionId: String): EditorActionHandler = handlers.getValue(actionId)

    /** Runs in the caller's write command. */
    private class EnterHandler : EditorActionHandler() {
        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            val c = caret ?: editor.caretModel.currentCaret
            val document = editor.document
            val offset = c.offset
            val lineStart = document.getLineStartOffset(document.getLineNumber(offset))
            val indent = document.charsSequence.subSequence(lineStart, offset).takeWhile { it == ' ' || it == '\t' }
            document.insertString(offset, "\n$indent")
            c.moveToOffset(offset + 1 + indent.length)
        }
    }

    companion object {
        private val instance = EditorActionManager()

        @JvmStatic
        fun getInstance(): EditorActionManager = instance
    }
}
