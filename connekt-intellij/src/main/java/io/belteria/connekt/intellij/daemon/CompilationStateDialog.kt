/*
 * Shows the outcome of one compilation and offers to run another. A successful Result is shown as
 * read-only stdout and stderr areas plus the exit value, and a failed Result is shown as only the
 * exception message. The OK button is renamed "Compile Script" and calls onOk before the dialog
 * closes.
 */
package io.belteria.connekt.intellij.daemon

import com.intellij.collaboration.ui.util.setName
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.LabelPosition
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.text

internal class CompilationStateDialog(
    private val compilationResult: Result<CompilationResult>,
    private val onOk: () -> Unit,
) : DialogWrapper(false) {

    init {
        title = "Compilation Output"
        myOKAction.name = "Compile Script"
        // Title and OK label must be set before init(), because init() builds the dialog.
        init()
    }

    override fun doOKAction() {
        // onOk runs only when the OK action is enabled, but super.doOKAction always runs and
        // closes the dialog.
        if (okAction.isEnabled) {
            applyFields()
            onOk()
        }
        super.doOKAction()
    }

    override fun getDimensionServiceKey(): String? = this::class.qualifiedName

    override fun createCenterPanel(): DialogPanel {
        val e = compilationResult.exceptionOrNull()

        return if (e == null) {
            // Cannot throw here, because exceptionOrNull returned null, so the Result is a
            // success.
            val result = compilationResult.getOrThrow()
            panel {
                row {
                    textArea(this, result.out)
                        .label("Out:", LabelPosition.TOP)
                }.resizableRow()
                row {
                    textArea(this, result.err)
                        .label("Err:", LabelPosition.TOP)
                }.resizableRow()
                row {
                    // The exit value is shown as plain text next to its caption; for example, an
                    // exit value of 1 shows "1".
                    label(result.exitValue.toString()).label("Exit value:", LabelPosition.LEFT)
                }
            }
        } else {
            panel {
                row {
                    // An exception with a null message still shows a readable line instead of an
                    // empty area.
                    val message = e.message ?: "Unknown error"
                    textArea(this, message).label("Error:", LabelPosition.TOP)
                }.resizableRow()
            }
        }


    }

    /**
     * Shared by both branches: the area is read-only and fills its resizable column.
     */
    private fun textArea(row: Row, text: String): Cell<JBTextArea> =
        row.textArea()
            .text(text)
            .applyToComponent { isEditable = false }
            .resizableColumn()
            .align(Align.FILL)

}
