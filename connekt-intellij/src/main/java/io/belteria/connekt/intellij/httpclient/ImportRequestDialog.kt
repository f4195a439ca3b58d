/*
 * Modal dialog whose content is the given view's panel, titled from the message bundle, opening at
 * 800×600 and remembering its size under this class's qualified name.
 */
package io.belteria.connekt.intellij.httpclient

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.JBDimension
import io.belteria.connekt.intellij.ConnektMessages
import javax.swing.JComponent

internal class ImportRequestDialog(
    project: Project?, val view: ImportRequestView
) : DialogWrapper(project) {
    init {
        title = ConnektMessages.message("import.http.request")
        // DialogWrapper.init() builds the window, so it runs after the title is set.
        init()
    }

    override fun getInitialSize(): JBDimension = JBDimension(800, 600)

    override fun getDimensionServiceKey(): String? = this::class.qualifiedName

    override fun createCenterPanel(): JComponent {
        return view.panel
    }
}
