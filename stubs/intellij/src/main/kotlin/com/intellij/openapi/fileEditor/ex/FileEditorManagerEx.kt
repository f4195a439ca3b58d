// Stand-in for IntelliJ's FileEditorManagerEx: the file editor manager with its editor windows (splits).
package com.intellij.openapi.fileEditor.ex

import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class FileEditorManagerEx : FileEditorManager() {
    abstract val windows: Array<EditorWindow>

    abstract val currentWindow: EditorWindow?

    abstract fun openFile(file: VirtualFile, window: EditorWindow): FileEditorComposite?

    companion object {
        @JvmStatic
        fun getInstanceEx(project: Project): FileEditorManagerEx = getInstance(project) as FileEditorManagerEx
    }
}
