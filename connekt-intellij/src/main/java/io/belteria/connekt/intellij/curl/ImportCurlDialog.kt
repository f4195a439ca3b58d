/*
 * Modal dialog that collects a pasted curl command: the text area is bound to curlCommand, so the
 * typed text is written into that property when the dialog is applied, and that property is where
 * the result is read. A blank or whitespace-only entry fails validation on apply, which shows an
 * error and keeps the dialog open.
 */
package io.belteria.connekt.intellij.curl

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.util.ui.JBDimension

import io.belteria.connekt.intellij.ConnektMessages

class ImportCurlDialog(project: Project) : DialogWrapper(project) {

    var curlCommand: String  = ""

    init {
        title = ConnektMessages.message("import.curl.command.dialog.title")
        // DialogWrapper builds its UI here by calling createCenterPanel, so the title must be set
        // before this call.
        init()
    }

    override fun createCenterPanel(): DialogPanel = panel {
        row {
            label(ConnektMessages.message("import.curl.command.paste.label"))
        }
        row {
            textArea()
                .bindText(::curlCommand)
                .focused()
                .validationOnApply { control ->
                    if (control.text.isBlank()) {
                        error(ConnektMessages.message("import.curl.command.cannot.be.empty"))
                    } else {
                        null
                    }
                }
                .align(Align.FILL)
                .applyToComponent {
                    // Replaces the font of the DSL-created text area with the default font a plain
                    // JBTextArea gets.
                    font = JBTextArea().font
                    // If curlCommand already held text before the dialog opened, the bound text
                    // starts fully selected, so a paste replaces it; with empty text nothing is
                    // selected.
                    if (text.isNotEmpty()) {
                        selectAll()
                    }
                }

        }.layout(RowLayout.LABEL_ALIGNED).resizableRow()
    }

    /**
     * The dialog's size and position are stored under the class's qualified name, so 800x600
     * applies only until a size has been saved.
     */
    override fun getDimensionServiceKey(): String? = this::class.qualifiedName

    override fun getInitialSize() = JBDimension(800, 600)

}
