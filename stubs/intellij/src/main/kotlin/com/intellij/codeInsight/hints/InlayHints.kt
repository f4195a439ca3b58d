// Stand-in for IntelliJ's inlay hints API: providers, their settings and collectors, and the sink that takes their presentations.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InlayTextMetricsStorage
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent

interface InlayHintsProvider<T : Any> {
    val key: SettingsKey<T>
    val name: String
    val group: InlayGroup
    val description: String?
    val previewText: String?

    fun createSettings(): T

    fun createConfigurable(settings: T): ImmediateConfigurable

    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?
}

class SettingsKey<T>(val id: String)

class NoSettings

interface ChangeListener

interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent
}

enum class InlayGroup { VALUES_GROUP }

interface InlayHintsCollector {
    /** Called for every element of the file in pre-order; false stops the traversal. */
    fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
    val factory = PresentationFactory(editor)
}

interface InlayHintsSink {
    fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation)
}

object InlayHintsUtils {
    fun getTextMetricStorage(editor: Editor) = InlayTextMetricsStorage(editor)
}

interface InlayPresentationFactory {
    class Padding(val left: Int, val right: Int, val top: Int, val bottom: Int)

    /**
     * The arc sizes are not kept in this stub, unlike IntelliJ, where they are properties of the
     * class.
     */
    class RoundedCorners(arcWidth: Int, arcHeight: Int)

    fun interface ClickListener {
        fun onClick(event: MouseEvent, translated: Point)
    }
}
