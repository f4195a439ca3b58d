// Stand-in for IntelliJ's editor models: LogicalPosition, ScrollType, Caret(Model), Selection-, Scrolling-, Folding- and InlayModel, FoldRegion, Inlay and EditorCustomElementRenderer.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder

data class LogicalPosition(@JvmField val line: Int, @JvmField val column: Int)

enum class ScrollType { RELATIVE, CENTER, MAKE_VISIBLE }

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
    /**
     * This stub has only the primary caret, so current and all carets are that one caret and
     * removing secondary carets does nothing, while an IntelliJ editor can hold several carets.
     */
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
    fun setSelection(startOffset: Int, endOffset: Int)
    fun removeSelection()
}

interface ScrollingModel {
    /**
     * In this stub, scrolling does nothing, unlike IntelliJ, which scrolls the caret into view.
     */
    fun scrollToCaret(scrollType: ScrollType) {}
}

interface FoldRegion : RangeMarker {
    val placeholderText: String
    var isExpanded: Boolean
}

interface FoldingModel {
    val allFoldRegions: Array<FoldRegion>
    fun addFoldRegion(startOffset: Int, endOffset: Int, placeholderText: String): FoldRegion?
    fun runBatchFoldingOperation(operation: Runnable) = operation.run()
}

/** The stand-in IDE shows an inlay as its renderer's toString(). */
interface EditorCustomElementRenderer {
    fun calcWidthInPixels(inlay: Inlay<*>): Int
}

interface Inlay<T : EditorCustomElementRenderer> : Disposable {
    enum class Placement { INLINE, ABOVE_LINE }

    val renderer: T
    val offset: Int
    val placement: Placement
    val isValid: Boolean
}

interface InlayModel {
    fun <T : EditorCustomElementRenderer> addInlineElement(offset: Int, renderer: T): Inlay<T>?
    fun <T : EditorCustomElementRenderer> addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, renderer: T): Inlay<T>?
    fun getInlineElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
    fun getBlockElementsInRange(startOffset: Int, endOffset: Int): List<Inlay<*>>
}
