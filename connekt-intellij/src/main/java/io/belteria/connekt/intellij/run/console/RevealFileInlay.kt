/*
 * Places a zero-width console result at one offset that also supplies an inlay. The inlay is a
 * small rounded label named after the reveal-file action, and clicking it opens the system file
 * manager at filePath.
 */
package io.belteria.connekt.intellij.run.console

import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.codeInsight.hints.presentation.PresentationRenderer
import com.intellij.execution.filters.Filter
import com.intellij.execution.impl.InlayProvider
import com.intellij.ide.actions.RevealFileAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorCustomElementRenderer
import com.intellij.openapi.editor.impl.EditorImpl
import java.nio.file.Paths

/**
 * An inlay link at the given offset, labelled with the reveal-file action name.
 *
 * Clicking the link reveals [filePath] in the system file manager.
 */
internal class RevealFileInlay(offset: Int, private val filePath: String) :
    Filter.Result(offset, offset, null), InlayProvider {

    override fun createInlayRenderer(editor: Editor): EditorCustomElementRenderer {
        // The cast requires the console's editor to be an EditorImpl; any other Editor throws
        // ClassCastException.
        val editorImpl = editor as EditorImpl
        val factory = PresentationFactory(editorImpl)
        val content = factory.smallText(RevealFileAction.getActionName())
        val roundWithBackground = factory.roundWithBackground(content)
        val referenceOnHover = factory.referenceOnHover(roundWithBackground) { _, _ ->
            editorImpl.project?.let {
                RevealFileAction.openFile(Paths.get(filePath))
            }
        }
        return PresentationRenderer(referenceOnHover)
    }
}
