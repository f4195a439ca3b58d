// Stand-in for IntelliJ's editor notifications (EditorNotificationProvider, EditorNotificationPanel, EditorNotifications): banners over file editors.
package com.intellij.ui

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.function.Function
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

interface EditorNotificationProvider {
    fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>?
}

abstract class EditorNotifications {
    abstract fun updateAllNotifications()

    companion object {
        @JvmStatic
        fun getInstance(project: Project): EditorNotifications = project.getService(EditorNotifications::class.java)
    }
}

class EditorNotificationPanel(fileEditor: FileEditor, val status: Status) : JPanel() {
    enum class Status { Warning, Promo }

    private val label = JLabel()

    /** Text of each action label, to a Runnable or the id of the action it performs. */
    internal val links = LinkedHashMap<String, Any>()

    init {
        add(label)
    }

    var text: String
        get() = label.text
        set(value) {
            label.text = value
        }

    fun icon(icon: Icon?): EditorNotificationPanel = also { label.icon = icon }

    fun createActionLabel(text: String, actionId: String, showInDumbMode: Boolean): JLabel = link(text, actionId)

    fun createActionLabel(text: String, action: Runnable, showInDumbMode: Boolean): JLabel = link(text, action)

    fun createActionLabel(text: String, action: Runnable): JLabel = link(text, action)

    /**
     * The label is a plain JLabel that does nothing on click and the handler is only recorded in
     * links, where IntelliJ's action labels run it when clicked.
     */
    private fun link(text: String, handler: Any): JLabel {
        links[text] = handler
        return JLabel(text).also { add(it) }
    }
}
