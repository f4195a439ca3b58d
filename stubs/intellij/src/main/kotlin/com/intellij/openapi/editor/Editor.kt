// Stand-in for IntelliJ's Editor: a text editor over a document with caret, selection, scrolling, folding and inlay models.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.colors.EditorColorsScheme
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolder
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface Editor : UserDataHolder {
    val document: Document
    val project: Project?
    val virtualFile: VirtualFile?
    val caretModel: CaretModel
    val selectionModel: SelectionModel
    val scrollingModel: ScrollingModel
    val foldingModel: FoldingModel
    val inlayModel: InlayModel
    val colorsScheme: EditorColorsScheme
    val component: JComponent
    val contentComponent: JComponent
    val isDisposed: Boolean
    val isViewer: Boolean
    /**
     * This stub never uses one-line mode and fixes line height at 16 pixels, while IntelliJ takes
     * both from each editor's settings and font.
     */
    val isOneLineMode: Boolean get() = false
    val lineHeight: Int get() = 16

    fun offsetToLogicalPosition(offset: Int): LogicalPosition

    fun logicalPositionToOffset(pos: LogicalPosition): Int

    companion object {
        @JvmField
        val EMPTY_ARRAY = arrayOf<Editor>()
    }
}
