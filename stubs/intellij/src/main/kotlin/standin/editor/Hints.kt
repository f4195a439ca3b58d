// Stand-in IDE: collects the inlay hints of open editors from the `codeInsight.inlayProvider` extensions, prints them and clicks their parts.
package standin.editor

import com.intellij.codeInsight.hints.InlayHintsProvider
import com.intellij.codeInsight.hints.InlayHintsSink
import com.intellij.codeInsight.hints.presentation.ChangeOnHoverPresentation
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.OnClickPresentation
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.codeInsight.hints.presentation.SequencePresentation
import com.intellij.codeInsight.hints.presentation.StaticDelegatePresentation
import com.intellij.codeInsight.hints.presentation.TextInlayPresentation
import com.intellij.codeInsight.hints.presentation.TooltipPresentation
import com.intellij.lang.Language
import com.intellij.lang.LanguageExtensionPoint
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiTreeUtil
import standin.Ui
import java.awt.Point
import java.awt.event.MouseEvent
import javax.swing.JPanel

typealias Click = (MouseEvent, Point) -> Unit

object Hints {
    private val EP = ExtensionPointName<LanguageExtensionPoint<InlayHintsProvider<*>>>("com.intellij.codeInsight.inlayProvider")
    private val INLAYS = Key.create<MutableMap<String, List<Inlay<*>>>>("standin.hints")
    private val STAMP = Key.create<Long>("standin.hints.stamp")

    /** A run of an inlay's text with its tooltip and the click handler over it. */
    class Part(val text: String, val tooltip: String?, val click: Click?)

    fun restart(project: Project) = ApplicationManager.getApplication().invokeLater {
        if (!project.isDisposed) openEditors(project).forEach(::collect)
    }

    /** Replaces each matching provider's inlays in [editor] with those its collector gives now. */
    fun collect(editor: Editor) {
        val file = psiFile(editor) ?: return
        editor.putUserData(STAMP, file.manager.modificationTracker.modificationCount)
        val byProvider = editor.getUserData(INLAYS) ?: mutableMapOf<String, List<Inlay<*>>>().also { editor.putUserData(INLAYS, it) }
        for (bean in EP.extensionList) {
            val language = Language.findLanguageByID(bean.language)
            if (language == null || !file.language.isKindOf(language)) continue
            @Suppress("UNCHECKED_CAST")
            val provider = bean.instance as InlayHintsProvider<Any>
            val items = mutableListOf<() -> Inlay<*>?>()
            val sink = object : InlayHintsSink {
                override fun addBlockElement(offset: Int, relatesToPrecedingText: Boolean, showAbove: Boolean, priority: Int, presentation: InlayPresentation) {
                    items += { editor.inlayModel.addBlockElement(offset, relatesToPrecedingText, showAbove, priority, PresentationRenderer(presentation)) }
                }
            }
            // The provider gets fresh default settings each time, not the settings the platform
            // stores per language, and every provider whose language matches runs, with no check
            // that it is enabled.
            val collector = provider.getCollectorFor(file, editor, provider.createSettings(), sink)
            if (collector != null) PsiTreeUtil.processElements(file) { collector.collect(it, editor, sink) }
            byProvider.remove(provider.key.id)?.forEach { it.dispose() }
            byProvider[provider.key.id] = items.mapNotNull { it() }
        }
    }

    /** The inlays of [editor] with their 1-based lines; hints are collected again when the PSI changed since. */
    fun inlays(editor: Editor): List<Triple<Int, Inlay<*>, List<Part>>> {
        val file = psiFile(editor)
        if (file != null && editor.getUserData(STAMP) != file.manager.modificationTracker.modificationCount) collect(editor)
        return editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength).filter { it.isValid }.map { inlay ->
            Triple(editor.document.getLineNumber(inlay.offset) + 1, inlay, parts((inlay.renderer as PresentationRenderer).presentation))
        }.sortedBy { it.first }
    }

    fun print(editor: Editor) {
        val all = inlays(editor)
        if (all.isEmpty()) Ui.show("(no inlays)")
        for ((line, inlay, parts) in all) {
            Ui.show("line $line ${inlay.placement.name.lowercase().replace('_', ' ')}: ${text(parts)}")
        }
    }

    /** The parts as one line: clickable ones in brackets, tooltips after them. */
    fun text(parts: List<Part>) = parts.joinToString(" ") { (if (it.click != null) "[${it.text}]" else it.text) + (it.tooltip?.let { t -> " (tooltip: $t)" } ?: "") }

    /** Clicks the part [text] of an inlay on (or above) [line]. */
    fun click(editor: Editor, line: Int, text: String) {
        val part = inlays(editor).filter { it.first == line }.flatMap { it.third }.firstOrNull { it.click != null && it.text == text }
            ?: return Ui.show("no clickable '$text' in the inlays of line $line")
        Ui.show("clicked '$text'")
        part.click!!(MouseEvent(JPanel(), MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false, MouseEvent.BUTTON1), Point())
    }

    /** The presentation tree as runs of text; neighbours under one click handler and tooltip are merged. */
    fun parts(p: InlayPresentation): List<Part> = walk(p, null, null).fold(mutableListOf<Part>()) { out, part ->
        val last = out.lastOrNull()
        if (last?.click != null && last.click === part.click && last.tooltip == part.tooltip) out[out.size - 1] = Part(last.text + part.text, last.tooltip, last.click)
        else out += part
        out
    }.filter { it.text.isNotEmpty() }

    private fun walk(p: InlayPresentation, click: Click?, tooltip: String?): List<Part> = when (p) {
        is OnClickPresentation -> walk(p.presentation, p.onClick, tooltip)
        is TooltipPresentation -> walk(p.presentation, click, p.tooltip)
        is ChangeOnHoverPresentation -> {
            val rest = walk(p.noHover, click, tooltip)
            val hovered = walk(p.hover() ?: p.noHover, click, tooltip)
            if (hovered.size != rest.size) rest else rest.zip(hovered) { a, b -> Part(a.text, a.tooltip ?: b.tooltip, a.click ?: b.click) }
        }
        is SequencePresentation -> p.presentations.flatMap { walk(it, click, tooltip) }
        is StaticDelegatePresentation -> walk(p.presentation, click, tooltip)
        is TextInlayPresentation -> listOf(Part(p.text, tooltip, click))
        else -> listOf(Part(p.toString(), tooltip, click))
    }

    fun openEditors(project: Project): List<Editor> =
        FileEditorManager.getInstance(project).allEditors.filterIsInstance<TextEditor>().map { it.editor }.distinct()

    fun psiFile(editor: Editor): PsiFile? {
        val documents = PsiDocumentManager.getInstance(editor.project ?: return null)
        documents.commitDocument(editor.document)
        return documents.getPsiFile(editor.document)
    }
}
