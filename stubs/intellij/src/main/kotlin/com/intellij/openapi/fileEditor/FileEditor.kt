// Stand-in for IntelliJ's FileEditor, TextEditor and FileEditorNavigatable: an open file's editor, the text one wrapping an Editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import javax.swing.JComponent

interface FileEditor : UserDataHolder, Disposable {
    val component: JComponent
    val preferredFocusedComponent: JComponent? get() = component
    val name: String
    val file: VirtualFile?
    val isModified: Boolean get() = false
    val isValid: Boolean
}

interface TextEditor : FileEditor {
    val editor: Editor

    fun canNavigateTo(navigatable: Navigatable): Boolean = navigatable is OpenFileDescriptor

    fun navigateTo(navigatable: Navigatable) {
        (navigatable as? OpenFileDescriptor)?.navigateIn(editor)
    }
}

interface FileEditorNavigatable : Navigatable {
    val file: VirtualFile
    val isUseCurrentWindow: Boolean
    val isUsePreviewTab: Boolean get() = false
}
