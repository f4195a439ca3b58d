/*
 * A dialog that asks for the collection file path, shows View's panel as its content and lets
 * callers read view.filepath once showAndGet returns true.
 */
package io.belteria.connekt.intellij.postman

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.util.ui.JBDimension

class ImportPostmanCollectionDialog(project: Project) : DialogWrapper(project) {

    /**
     * The view is created before the init block runs, so createCenterPanel can use it when init()
     * builds the dialog.
     */
    val view = View(
        project,
        "",
    )

    init {
        title = "Import Postman Collection"
        init()
    }

    override fun createCenterPanel(): DialogPanel {
        return view.getPanel()
    }

    /**
     * The qualified class name is the key under which the dialog's size and position are
     * remembered.
     */
    override fun getDimensionServiceKey(): String? {
        return ImportPostmanCollectionDialog::class.qualifiedName
    }

    override fun getPreferredSize(): JBDimension {
        // A height of -1 leaves the height to the layout, while the width of 600 is scaled for the
        // screen.
        return JBDimension(600, -1)
    }
}
