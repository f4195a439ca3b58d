// Stand-in for IntelliJ's EditorUtil: tab size, space width, the editor's data context and disposal with the editor.
package com.intellij.openapi.editor.ex.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import standin.actions.Actions

object EditorUtil {
    @JvmStatic
    fun getTabSize(editor: Editor): Int = 4

    @JvmStatic
    fun getPlainSpaceWidth(editor: Editor): Int = 7

    @JvmStatic
    fun getEditorDataContext(editor: Editor): DataContext = Actions.editorContext(editor)

    @JvmStatic
    fun disposeWithEditor(editor: Editor, disposable: Disposable) {
        if (editor.isDisposed) Disposer.dispose(disposable) else Disposer.register((editor as EditorImpl).disposable, disposable)
    }
}
