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
    val file: VirtualFile?
}

interface TextEditor : FileEditor {
    val editor: Editor
}

interface FileEditorNavigatable : Navigatable {
    val file: VirtualFile
}
