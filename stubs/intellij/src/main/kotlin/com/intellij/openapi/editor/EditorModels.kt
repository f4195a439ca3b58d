// Stand-in for IntelliJ's editor models: LogicalPosition, ScrollType, Caret(Model), Selection-, Scrolling-, Folding- and InlayModel, FoldRegion, Inlay and EditorCustomElementRenderer.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder

data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE, CENTER_UP, CENTER_DOWN }

interface Caret : UserDataHolder {
    val editor: Editor
    val offset: Int
    val logicalPosition: LogicalPosition
    val isValid: Boolean
    fun moveToOffset(offset: Int)
    fun moveToLogicalPosition(pos: LogicalPosition)
}

interface CaretModel {
    val primaryCaret: Caret
    val currentCaret: Caret get() = primaryCaret
    val allCarets: List<Caret> get() = listOf(primaryCaret)
    val offset: Int get() = currentCaret.offset
    val logicalPosition: LogicalPosition get() = currentCaret.logicalPosition
    fun moveToOffset(offset: Int) = currentCaret.moveToOffset(offset)
    fun moveToLogicalPosition(pos: LogicalPosition) = currentCaret.moveToLogicalPosition(pos)
    fun removeSecondaryCarets() {}
}

interface SelectionModel {
    val selectionStart: Int
    val selectionEnd: Int
    val selectedText: String?
    fun hasSelection(): Boolean = selectionStart < selectionEnd
    fun setSelection(startOffset: Int, endOffset: Int)
    fun removeSelection()
}

interface ScrollingModel {
    fun scrollToCaret(scrollType: ScrollType) {}
}

interface FoldRegion : RangeMarker {
    val editor: Editor
    val placeholderText: String
    var isExpanded: Boolean
}

interface FoldingModel {
    val allFoldRegions: Array<FoldRegion>
    fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion?
    fun removeFoldRegion(region: FoldRegion)
    fun runBatchFoldingOperation(operation: Runnable) = operation.run()
}

/** The stand-in IDE shows an inlay as its renderer's toString(). */
interface EditorCustomElementRenderer {
    fun calcWidthInPixels(inlay: Inlay<*>): Int
}

interface Inlay<T : EditorCustomElementRenderer> : Disposable, UserDataHolder {
    enum class Placement { INLINE, ABOVE_LINE, BELOW_LINE, AFTER_LINE_END }

    val editor: Editor
    val renderer: T
    val offset: Int
    val placement: Placement
    val isValid: Boolean
    fun update() {}
    fun repaint() {}
}

interface InlayModel {
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, renderer: T): Inlay<T>? = addInlineElement(offset, false, renderer)
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addAfterLineEndElement(offset: Int, relatesToPrecedingText: Boolean, renderer: T): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>?
    fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
    fun getAfterLineEndElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
    fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
}
