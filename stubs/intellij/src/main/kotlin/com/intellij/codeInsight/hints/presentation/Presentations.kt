// Stand-in for IntelliJ's inlay presentations: text, insets, sequences, click and hover wrappers, their factories and the renderer that shows one in an editor.
package com.intellij.codeInsight.hints.presentation

import com.intellij.codeInsight.hints.InlayPresentationFactory.ClickListener
import com.intellij.codeInsight.hints.InlayPresentationFactory.Padding
import com.intellij.codeInsight.hints.InlayPresentationFactory.RoundedCorners
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.markup.TextAttributes
import standin.editor.Hints
import java.awt.Color
import java.awt.Cursor
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.MouseEvent

interface InlayPresentation {
    val width: Int

    /**
     * Paint draws nothing by default in this stub, whereas IntelliJ's InlayPresentation leaves
     * paint for every presentation to implement.
     */
    fun paint(g: Graphics2D, attributes: TextAttributes) {}
}

open class StaticDelegatePresentation(val presentation: InlayPresentation) : InlayPresentation {
    override val width get() = presentation.width
    override fun paint(g: Graphics2D, attributes: TextAttributes) = presentation.paint(g, attributes)
}

class InlayTextMetricsStorage(editor: Editor)

class TextInlayPresentation(textMetricsStorage: InlayTextMetricsStorage, isSmall: Boolean, val text: String) : InlayPresentation {
    /**
     * Width is fixed at 7 pixels a character, and the metrics storage and isSmall are ignored;
     * IntelliJ measures the text with the editor's font metrics.
     */
    override val width get() = text.length * 7
}

class InsetPresentation(presentation: InlayPresentation, val left: Int = 0, val right: Int = 0, top: Int = 0, down: Int = 0) :
    StaticDelegatePresentation(presentation) {
    override val width get() = presentation.width + left + right
}

/**
 * Only noHover is ever shown and the hover lambda is never called; IntelliJ swaps in the hover
 * presentation while the mouse is over it.
 */
class ChangeOnHoverPresentation(val noHover: InlayPresentation, val hover: () -> InlayPresentation?) : StaticDelegatePresentation(noHover)

internal class SequencePresentation(val presentations: List<InlayPresentation>) : InlayPresentation {
    override val width get() = presentations.sumOf { it.width }
}

internal class OnClickPresentation(presentation: InlayPresentation, val onClick: (MouseEvent, Point) -> Unit) : StaticDelegatePresentation(presentation)

internal class TooltipPresentation(presentation: InlayPresentation, val tooltip: String) : StaticDelegatePresentation(presentation)

enum class MouseButton { Left }

class PresentationFactory(private val editor: Editor) {
    fun smallText(text: String): InlayPresentation = InsetPresentation(TextInlayPresentation(InlayTextMetricsStorage(editor), true, text), top = 1, down = 1)

    /**
     * Rounded corners and background are ignored here; IntelliJ paints them.
     */
    fun container(presentation: InlayPresentation, padding: Padding?, roundedCorners: RoundedCorners?, background: Color?): InlayPresentation =
        padding?.let { InsetPresentation(presentation, it.left, it.right, it.top, it.bottom) } ?: StaticDelegatePresentation(presentation)

    fun roundWithBackground(base: InlayPresentation): InlayPresentation = InsetPresentation(base, 7, 7)

    fun seq(vararg presentations: InlayPresentation): InlayPresentation = SequencePresentation(presentations.toList())

    fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0): InlayPresentation = InsetPresentation(base, left, right)

    fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent, Point) -> Unit): InlayPresentation = OnClickPresentation(base, onClick)

    fun referenceOnHover(base: InlayPresentation, clickListener: ClickListener): InlayPresentation = OnClickPresentation(base, clickListener::onClick)

    fun withTooltip(tooltip: String, base: InlayPresentation): InlayPresentation = TooltipPresentation(base, tooltip)

    /**
     * The cursor is dropped; IntelliJ switches to it while hovering.
     */
    fun withCursorOnHover(base: InlayPresentation, cursor: Cursor): InlayPresentation = StaticDelegatePresentation(base)
}

class ScaleAwarePresentationFactory(editor: Editor, private val delegate: PresentationFactory) {
    fun lineCentered(presentation: InlayPresentation): InlayPresentation = StaticDelegatePresentation(presentation)

    fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0): InlayPresentation = delegate.inset(base, left, right)

    fun seq(vararg presentations: InlayPresentation): InlayPresentation = delegate.seq(*presentations)
}

class PresentationRenderer(val presentation: InlayPresentation) : EditorCustomElementRenderer {
    override fun calcWidthInPixels(inlay: Inlay<*>): Int = presentation.width

    override fun toString() = Hints.text(Hints.parts(presentation))
}
