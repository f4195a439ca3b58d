// Stand-in for IntelliJ's inlay presentations: text, insets, sequences, click and hover wrappers, their factories and the renderer that shows one in an editor.
package com.intellij.codeInsight.hints.presentation

import com.intellij.codeInsight.hints.InlayPresentationFactory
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
    val height: Int

    fun paint(g: Graphics2D, attributes: TextAttributes) {}

    fun mouseClicked(event: MouseEvent, translated: Point) {}
}

open class StaticDelegatePresentation(val presentation: InlayPresentation) : InlayPresentation {
    override val width get() = presentation.width
    override val height get() = presentation.height
    override fun paint(g: Graphics2D, attributes: TextAttributes) = presentation.paint(g, attributes)
    override fun mouseClicked(event: MouseEvent, translated: Point) = presentation.mouseClicked(event, translated)
    override fun toString() = presentation.toString()
}

class InlayTextMetricsStorage(val editor: Editor)

class TextInlayPresentation(private val textMetricsStorage: InlayTextMetricsStorage, val isSmall: Boolean, var text: String) : InlayPresentation {
    override val width get() = text.length * 7
    override val height get() = 16
    override fun toString() = text
}

class InsetPresentation(presentation: InlayPresentation, val left: Int = 0, val right: Int = 0, val top: Int = 0, val down: Int = 0) :
    StaticDelegatePresentation(presentation) {
    override val width get() = presentation.width + left + right
    override val height get() = presentation.height + top + down
}

class ChangeOnHoverPresentation(
    val noHover: InlayPresentation,
    val hover: () -> InlayPresentation?,
    val onHoverPredicate: (MouseEvent) -> Boolean = { true },
) : StaticDelegatePresentation(noHover) {
    override fun mouseClicked(event: MouseEvent, translated: Point) = (hover() ?: noHover).mouseClicked(event, translated)
}

internal class SequencePresentation(val presentations: List<InlayPresentation>) : InlayPresentation {
    override val width get() = presentations.sumOf { it.width }
    override val height get() = presentations.maxOfOrNull { it.height } ?: 0
    override fun toString() = presentations.joinToString("")
}

internal class OnClickPresentation(presentation: InlayPresentation, val button: MouseButton, val onClick: (MouseEvent, Point) -> Unit) :
    StaticDelegatePresentation(presentation) {
    override fun mouseClicked(event: MouseEvent, translated: Point) {
        if (MouseButton.fromEvent(event) == button) onClick(event, translated)
    }
}

internal class TooltipPresentation(presentation: InlayPresentation, val tooltip: String) : StaticDelegatePresentation(presentation)

enum class MouseButton {
    Left, Middle, Right;

    companion object {
        fun fromEvent(e: MouseEvent): MouseButton? = when (e.button) {
            MouseEvent.BUTTON1 -> Left
            MouseEvent.BUTTON2 -> Middle
            MouseEvent.BUTTON3 -> Right
            else -> null
        }
    }
}

open class PresentationFactory(private val editor: Editor) : InlayPresentationFactory {
    override fun smallText(text: String): InlayPresentation =
        InsetPresentation(TextInlayPresentation(InlayTextMetricsStorage(editor), true, text), top = 1, down = 1)

    override fun container(
        presentation: InlayPresentation, padding: Padding?, roundedCorners: RoundedCorners?, background: Color?, backgroundAlpha: Float,
    ): InlayPresentation = padding?.let { InsetPresentation(presentation, it.left, it.right, it.top, it.bottom) } ?: StaticDelegatePresentation(presentation)

    fun roundWithBackground(base: InlayPresentation): InlayPresentation = InsetPresentation(base, 7, 7)

    fun seq(vararg presentations: InlayPresentation): InlayPresentation = SequencePresentation(presentations.toList())

    fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0): InlayPresentation =
        InsetPresentation(base, left, right, top, down)

    fun onClick(base: InlayPresentation, button: MouseButton, onClick: (MouseEvent, Point) -> Unit): InlayPresentation =
        OnClickPresentation(base, button, onClick)

    fun referenceOnHover(base: InlayPresentation, clickListener: ClickListener?): InlayPresentation =
        if (clickListener == null) base else OnClickPresentation(base, MouseButton.Left) { e, p -> clickListener.onClick(e, p) }

    fun withTooltip(tooltip: String, base: InlayPresentation): InlayPresentation = TooltipPresentation(base, tooltip)

    fun withCursorOnHover(base: InlayPresentation, cursor: Cursor): InlayPresentation = StaticDelegatePresentation(base)
}

class ScaleAwarePresentationFactory(val editor: Editor, private val delegate: PresentationFactory) : InlayPresentationFactory by delegate {
    fun lineCentered(presentation: InlayPresentation): InlayPresentation = StaticDelegatePresentation(presentation)

    fun inset(base: InlayPresentation, left: Int = 0, right: Int = 0, top: Int = 0, down: Int = 0): InlayPresentation =
        delegate.inset(base, left, right, top, down)

    fun seq(vararg presentations: InlayPresentation): InlayPresentation = delegate.seq(*presentations)
}

class PresentationRenderer(val presentation: InlayPresentation) : EditorCustomElementRenderer {
    override fun calcWidthInPixels(inlay: Inlay<*>): Int = presentation.width

    override fun toString() = Hints.text(Hints.parts(presentation))
}
