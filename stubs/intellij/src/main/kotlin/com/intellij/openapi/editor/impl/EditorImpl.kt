// Stand-in for IntelliJ's EditorImpl: the stand-in IDE's one Editor: caret, selection, folding and inlays over a document, following its edits.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.FoldingModel
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.Inlay.Placement
import com.intellij.openapi.editor.InlayModel
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JPanel

class EditorImpl(
    override val document: Document,
    override val project: Project?,
    override val virtualFile: VirtualFile?,
    override val isViewer: Boolean,
) : UserDataHolderBase(), Editor {
    /** Disposed when the editor is released. */
    val disposable: Disposable = Disposer.newDisposable("editor")

    /** The editor's Swing component; it knows its editor. */
    class EditorComponent(val editor: EditorImpl) : JPanel()

    override val component = EditorComponent(this)
    override val contentComponent get() = component
    override val colorsScheme get() = EditorColorsManager.getInstance().globalScheme
    override var isDisposed = false
        private set

    private var caretOffset = 0
    private var selection: RangeMarker? = null
    private val folds = CopyOnWriteArrayList<Fold>()
    private val inlays = CopyOnWriteArrayList<InlayImpl<*>>()

    init {
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(e: DocumentEvent) {
                if (e.offset < caretOffset) caretOffset = maxOf(e.offset, caretOffset + e.newLength - e.oldLength)
                caretOffset = caretOffset.coerceIn(0, document.textLength)
            }
        }, disposable)
    }

    fun release() {
        if (isDisposed) return
        isDisposed = true
        inlays.forEach { it.dispose() }
        Disposer.dispose(disposable)
    }

    /**
     * Columns count characters in this stub, so a tab is one column, while IntelliJ expands tabs
     * to the tab size when it converts between offsets and logical positions.
     */
    override fun offsetToLogicalPosition(offset: Int): LogicalPosition {
        val o = offset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(o)
        return LogicalPosition(line, o - document.getLineStartOffset(line))
    }

    override fun logicalPositionToOffset(pos: LogicalPosition): Int {
        if (document.lineCount == 0) return 0
        val line = pos.line.coerceIn(0, document.lineCount - 1)
        return minOf(document.getLineStartOffset(line) + maxOf(pos.column, 0), document.getLineEndOffset(line))
    }

    private val caret: Caret = object : UserDataHolderBase(), Caret {
        override val editor get() = this@EditorImpl
        override val offset get() = caretOffset
        override val logicalPosition get() = offsetToLogicalPosition(caretOffset)
        override val isValid get() = !isDisposed
        override fun moveToOffset(offset: Int) {
            caretOffset = offset.coerceIn(0, document.textLength)
        }

        override fun moveToLogicalPosition(pos: LogicalPosition) = moveToOffset(logicalPositionToOffset(pos))
    }

    override val caretModel: CaretModel = object : CaretModel {
        override val primaryCaret get() = caret
    }

    override val selectionModel: SelectionModel = object : SelectionModel {
        private val range get() = selection?.takeIf { it.isValid }
        override val selectionStart get() = range?.startOffset ?: caretOffset
        override val selectionEnd get() = range?.endOffset ?: caretOffset
        override val selectedText get() = if (selectionStart < selectionEnd) document.getText(TextRange(selectionStart, selectionEnd)) else null
        override fun setSelection(startOffset: Int, endOffset: Int) {
            selection = document.createRangeMarker(minOf(startOffset, endOffset), maxOf(startOffset, endOffset))
        }

        override fun removeSelection() {
            selection = null
        }
    }

    override val scrollingModel: ScrollingModel = object : ScrollingModel {}

    private class Fold(marker: RangeMarker, override val placeholderText: String) : FoldRegion, RangeMarker by marker {
        override var isExpanded = true
    }

    override val foldingModel: FoldingModel = object : FoldingModel {
        override val allFoldRegions: Array<FoldRegion> get() = folds.filter { it.isValid }.sortedBy { it.startOffset }.toTypedArray()

        override fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion? {
            // This stub refuses only empty, out-of-range or exactly repeated ranges, while
            // IntelliJ also refuses regions that partly overlap existing ones and expects a batch
            // folding operation.
            if (startOffset >= endOffset || endOffset > document.textLength) return null
            if (folds.any { it.isValid && it.startOffset == startOffset && it.endOffset == endOffset }) return null
            return Fold(document.createRangeMarker(startOffset, endOffset), placeholderText).also { folds += it }
        }
    }

    private inner class InlayImpl<T : EditorCustomElementRenderer>(
        val marker: RangeMarker,
        override val renderer: T,
        override val placement: Placement,
    ) : Inlay<T> {
        override val offset get() = marker.startOffset
        override val isValid get() = marker.isValid && inlays.contains(this)
        override fun dispose() {
            inlays.remove(this)
        }
    }

    override val inlayModel: InlayModel = object : InlayModel {
        private fun <T : EditorCustomElementRenderer> add(offset: Int, before: Boolean, renderer: T, placement: Placement): Inlay<T>? {
            if (offset < 0 || offset > document.textLength) return null
            val marker = document.createRangeMarker(offset, offset).apply { isGreedyToRight = !before }
            return InlayImpl(marker, renderer, placement).also { inlays += it }
        }

        override fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, renderer: T) = add(offset, false, renderer, Placement.INLINE)

        /** The plugin's block inlays are all above their line, with the same priority. */
        override fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T) =
            add(offset, relatesToPrecedingText, renderer, Placement.ABOVE_LINE)

        private fun inRange(start: Int, end: Int, placement: Placement): List<Inlay<*>> =
            inlays.filter { it.isValid && it.placement == placement && it.offset in start..end }.sortedBy { it.offset }

        override fun getInlineElementsInRange(startOffset: Int, endOffset: Int) = inRange(startOffset, endOffset, Placement.INLINE)

        override fun getBlockElementsInRange(startOffset: Int, endOffset: Int) = inRange(startOffset, endOffset, Placement.ABOVE_LINE)
    }
}
