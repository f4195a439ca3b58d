// Stand-in for IntelliJ's ConsoleViewImpl (a console editor fed line by line through the registered input filters and filters) and InlayProvider.
package com.intellij.execution.impl

import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.ConsoleInputFilterProvider
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import javax.swing.JComponent
import javax.swing.JPanel

/** A console filter result that shows an inlay at its offset. */
interface InlayProvider {
    fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer
}

class ConsoleViewImpl(project: Project) : JPanel(), ConsoleView {
    class Link(val start: Int, val end: Int)

    private val inputFilters = ConsoleInputFilterProvider.INPUT_FILTER_PROVIDERS.extensionList.flatMap { it.getDefaultFilters(project).asList() }
    private val filters = ConsoleFilterProvider.FILTER_PROVIDERS.extensionList.flatMap { it.getDefaultFilters(project).asList() }
    private val partial = StringBuilder()
    private var partialType = ConsoleViewContentType.NORMAL_OUTPUT
    private val deferred = StringBuilder()
    private var filteredUpTo = 0

    /** The hyperlinks the filters found, in document offsets. */
    val links = ArrayList<Link>()
    val editor: Editor? = EditorFactory.getInstance().createViewer(DocumentImpl("", true, true), project)
    override val component: JComponent get() = this

    /** Complete lines go through the input filters; a line's start waits for its end unless other output comes first. */
    override fun print(text: String, contentType: ConsoleViewContentType) {
        // Input filters see whole lines here, and an unfinished line waits for its newline, a
        // change of content type or process termination; IntelliJ hands each printed chunk to the
        // input filters as it comes.
        synchronized(deferred) {
            if (contentType != partialType) flushPartialLine()
            partialType = contentType
            partial.append(text)
            val end = partial.lastIndexOf("\n") + 1
            if (end == 0) return
            partial.substring(0, end).split("\n").dropLast(1).forEach { filterInput(it + "\n", contentType) }
            partial.delete(0, end)
        }
        ApplicationManager.getApplication().invokeLater { flushDeferredText() }
    }

    private fun flushPartialLine() = synchronized(deferred) {
        if (partial.isNotEmpty()) filterInput(partial.toString(), partialType)
        partial.setLength(0)
    }

    private fun filterInput(line: String, type: ConsoleViewContentType) {
        val pieces = inputFilters.fold(listOf(line to type)) { pieces, filter ->
            pieces.flatMap { (text, t) -> filter.applyFilter(text, t)?.map { it.first to it.second } ?: listOf(text to t) }
        }
        // Only the text of each filtered piece is kept and its content type is dropped, while
        // IntelliJ prints each piece with its own type.
        pieces.forEach { deferred.append(it.first) }
    }

    /** Moves the printed text into the document and runs the filters over its complete lines. */
    fun flushDeferredText() {
        val editor = editor ?: return
        val text = synchronized(deferred) { deferred.toString().also { deferred.setLength(0) } }
        if (text.isEmpty()) return
        val document = editor.document
        ApplicationManager.getApplication().runWriteAction { document.insertString(document.textLength, text) }
        val all = document.immutableCharSequence
        while (true) {
            val lineEnd = all.indexOf('\n', filteredUpTo).takeIf { it >= 0 } ?: break
            val line = all.substring(filteredUpTo, lineEnd + 1)
            filteredUpTo = lineEnd + 1
            // Only inlays and hyperlink ranges are taken from the results; IntelliJ also applies
            // their highlight attributes.
            for (item in filters.mapNotNull { it.applyFilter(line, filteredUpTo) }.flatMap { it.resultItems }) {
                if (item is InlayProvider) editor.inlayModel.addInlineElement(item.highlightStartOffset, item.createInlayRenderer(editor))
                if (item.hyperlinkInfo != null) links += Link(item.highlightStartOffset, item.highlightEndOffset)
            }
        }
    }

    override fun attachToProcess(processHandler: ProcessHandler) = processHandler.addProcessListener(object : ProcessListener {
        override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) = print(event.text, ConsoleViewContentType.getConsoleViewType(outputType))

        override fun processTerminated(event: ProcessEvent) {
            flushPartialLine()
            ApplicationManager.getApplication().invokeLater { flushDeferredText() }
        }
    })
}
