/*
 * Attaches a toolbar panel above editors of Connekt script files and shows nothing for other
 * files; each editor gets its own panel from ConnektScriptEditorToolbarFactory.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationProvider
import io.belteria.connekt.intellij.script.isConnektFile
import java.util.function.Function
import javax.swing.JComponent

class ConnektEditorNotificationPanelProvider : EditorNotificationProvider {

    override fun collectNotificationData(
        project: Project,
        file: VirtualFile
    ): Function<in FileEditor, out JComponent?>? {
        // Returning null here means no panel is offered for this file.
        if (!file.isConnektFile()) return null
        // Called once per FileEditor, so each editor gets its own panel and its own two toolbars.
        return Function {
            ConnektScriptEditorToolbarFactory(it).create()
        }
    }
}
