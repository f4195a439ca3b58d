/*
 * Panel holding one editable text area bound to text; the DialogPanel is built lazily on first
 * access to panel. On apply, validation rejects empty input with a bundle message, and bindText
 * writes the edited content back to text, which the action reads after OK.
 */
package io.belteria.connekt.intellij.httpclient

import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel
import io.belteria.connekt.intellij.ConnektMessages
import javax.swing.JPanel

class ImportRequestView(
    var text: String
) : JPanel() {
    val panel by lazy { createPanel() }

    private fun createPanel(): DialogPanel {
        return panel {
            row {
                textArea()
                    .focused()
                    .validationOnApply {
                        if (it.text.isNullOrEmpty()) {
                            error(ConnektMessages.message("text.must.not.be.empty"))
                        } else null
                    }
                    .bindText(::text)
                    .align(Align.FILL)
                    .applyToComponent {
                        // Uses the font of a fresh JBTextArea, the platform's standard text area
                        // font.
                        font = JBTextArea().font
                        // select the prefilled text
                        if (text.isNotEmpty()) {
                            selectAll()
                        }
                    }
            }.layout(RowLayout.LABEL_ALIGNED)
                .resizableRow()
        }
    }
}
