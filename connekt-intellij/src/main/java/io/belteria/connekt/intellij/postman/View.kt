package io.belteria.connekt.intellij.postman

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

/**
 * The import dialog's content: the path of the collection file, read from filepath after the
 * panel is applied.
 */
class View(
    project: Project,
    var filepath: String,
) {
    private val panel: DialogPanel = panel {
        row("Collection file:") {
            textField()
                .bindText(::filepath)
                .align(AlignX.FILL)
                .comment("Path of a Postman collection JSON file")
                .validationOnApply {
                    if (it.text.isBlank()) error("The file path must not be empty") else null
                }
        }
    }

    fun getPanel(): DialogPanel = panel
}
