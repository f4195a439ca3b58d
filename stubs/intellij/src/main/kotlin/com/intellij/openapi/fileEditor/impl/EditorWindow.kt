// Stand-in for IntelliJ's EditorWindow and EditorComposite: a split of the editor area and the editors of one file in it.
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorComposite
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.vfs.VirtualFile

class EditorComposite(val file: VirtualFile, override val allEditors: List<FileEditor>) : FileEditorComposite {
    override val allProviders: List<FileEditorProvider> get() = emptyList()
    override val isPreview get() = false
    val selectedEditor get() = allEditors.firstOrNull()
}

abstract class EditorWindow {
    abstract val allComposites: List<EditorComposite>

    abstract fun split(orientation: Int, forceSplit: Boolean, virtualFile: VirtualFile?, focusNew: Boolean): EditorWindow?
}
