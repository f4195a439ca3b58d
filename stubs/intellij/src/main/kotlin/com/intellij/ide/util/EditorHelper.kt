// Stand-in for IntelliJ's EditorHelper: opens the file of a PSI element in an editor, at the element.
package com.intellij.ide.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.psi.PsiElement

object EditorHelper {
    @JvmStatic
    fun openInEditor(element: PsiElement): Editor = (openInEditor(element, true, true) as TextEditor).editor

    /**
     * switchToText is ignored in this stub, whereas IntelliJ uses it to select the file's text
     * editor.
     */
    @JvmStatic
    fun openInEditor(element: PsiElement, switchToText: Boolean, focusEditor: Boolean): FileEditor? {
        val descriptor = PsiNavigationSupport.getInstance().getDescriptor(element) as? OpenFileDescriptor ?: return null
        return FileEditorManager.getInstance(element.project).run { openTextEditor(descriptor, focusEditor)?.let { getSelectedEditor(descriptor.file) } }
    }
}
