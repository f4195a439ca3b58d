/*
 * Shows a promo banner above editors of files with the "http" extension, offering conversion to a
 * Connekt script or dismissal. Dismissal is stored as a project-level property, so once it is set
 * no banner is offered for any file. Refreshing all notifications then removes banners already on
 * screen.
 */
package io.belteria.connekt.intellij.httpclient

import com.intellij.ide.util.propComponentProperty
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications

import io.belteria.connekt.intellij.ConnektIcons

import java.util.function.Function

import javax.swing.JComponent

class ConverterEditorNotificationProvider(
    private val project: Project
) : EditorNotificationProvider, DumbAware {

    /**
     * Persisted per project and false by default; it is read on every notification request.
     */
    private var isDismissed by propComponentProperty(project, false)

    override fun collectNotificationData(
        project: Project,
        file: VirtualFile
    ): Function<in FileEditor, out JComponent?>? {
        if (isDismissed) {
            return null
        }

        val extension = file.extension
        if (extension != "http") {
            return null
        }

        return Function { fileEditor ->
            val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Promo)
            with(panel) {
                icon(ConnektIcons.CONNEKT_SCRIPT_ICON)
                text = "This file can be converted to Connekt script"
                // Triggers the action registered under this ID rather than calling the converter
                // directly.
                createActionLabel("Convert to Connekt script", "connekt.ConvertHttpFileAction", false)
                createActionLabel("Dismiss", ::doDismiss, false)
            }

            return@Function panel
        }
    }

    private fun doDismiss() {
        isDismissed = true
        EditorNotifications.getInstance(project).updateAllNotifications()
    }
}
