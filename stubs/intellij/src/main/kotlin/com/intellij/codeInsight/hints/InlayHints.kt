// Stand-in for IntelliJ's inlay hints API: providers, their settings and collectors, and the sink that takes their presentations.
package com.intellij.codeInsight.hints

import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.InlayTextMetricsStorage
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.lang.Language
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JComponent

interface InlayHintsProvider<T : Any> {
    val isVisibleInSettings: Boolean get() = true
    val key: SettingsKey<T>
    val name: String
    val group: InlayGroup get() = InlayGroup.OTHER_GROUP
    val description: String? get() = null
    val previewText: String?

    fun createSettings(): T

    fun createConfigurable(settings: T): ImmediateConfigurable

    fun getCollectorFor(file: PsiFile, editor: Editor, settings: T, sink: InlayHintsSink): InlayHintsCollector?

    fun isLanguageSupported(language: Language): Boolean = true
}

data class SettingsKey<T>(val id: String)

class NoSettings

interface ChangeListener {
    fun settingsChanged()
}

interface ImmediateConfigurable {
    fun createComponent(listener: ChangeListener): JComponent
}

enum class InlayGroup {
    CODE_VISION_GROUP, PARAMETERS_GROUP, TYPES_GROUP, VALUES_GROUP, OTHER_GROUP
}

interface InlayHintsCollector {
    /** Called for every element of the file in pre-order; false stops the traversal. */
    fun collect(element: PsiElement, editor: Editor, sink: InlayHintsSink): Boolean
}

abstract class FactoryInlayHintsCollector(editor: Editor) : InlayHintsCollector {
    val factory: PresentationFactory = PresentationFactory(editor)
}

interface InlayHintsSink {
    fun addInlineElement(offset: Int, relatesToPrecedingText: Boolean, presentation: InlayPresentation, placeAtTheEndOfLine: Boolean)

    fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation)
}

object InlayHintsUtils {
    fun getTextMetricStorage(editor: Editor): InlayTextMetricsStorage = InlayTextMetricsStorage(editor)
}

interface InlayPresentationFactory {
    fun smallText(text: String): InlayPresentation

    fun container(
        presentation: InlayPresentation,
        padding: Padding? = null,
        roundedCorners: RoundedCorners? = null,
        background: java.awt.Color? = null,
        backgroundAlpha: Float = 0.55f,
    ): InlayPresentation

    data class Padding(val left: Int, val right: Int, val top: Int, val bottom: Int)

    data class RoundedCorners(val arcWidth: Int, val arcHeight: Int)

    fun interface ClickListener {
        fun onClick(event: MouseEvent, translated: Point)
    }
}
