/*
 * Shows a warning banner over a file named exactly connekt.private.env.json when
 * isFileIgnoredByVcs says it is not ignored and its path has not been dismissed. The banner has
 * two links. One runs addFileToRootGitIgnore inside a write command and then dismisses the banner;
 * the other only dismisses it. Dismissed paths are kept as a string list in the project's
 * PropertiesComponent under one key. Each dismissal asks EditorNotifications to refresh, so the
 * banner goes away.
 */
package io.belteria.connekt.intellij.env

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import io.belteria.connekt.intellij.ConnektMessages
import io.belteria.connekt.intellij.script.addFileToRootGitIgnore
import io.belteria.connekt.intellij.script.isFileIgnoredByVcs
import java.util.function.Function
import javax.swing.JComponent

class PrivateEnvGitIgnoreNotificationProvider(private val project: Project) : EditorNotificationProvider, DumbAware {

    /**
     * The checks run cheapest first: the name test, then the VCS query, then the stored dismissal
     * list. A match on any of them returns null, which means no banner for any editor of the file.
     */
    override fun collectNotificationData(project: Project, file: VirtualFile): Function<in FileEditor, out JComponent?>? {
        // Check if this is a private env file
        if (file.name != "connekt.private.env.json") {
            return null
        }

        // Check if already ignored
        if (isFileIgnoredByVcs(project, file)) {
            return null
        }

        // Check if user dismissed for this file
        if (isDismissedForFile(file)) {
            return null
        }

        return Function { fileEditor ->
            createNotificationPanel(fileEditor, file)
        }
    }

    private fun createNotificationPanel(fileEditor: FileEditor, file: VirtualFile): EditorNotificationPanel {
        val panel = EditorNotificationPanel(fileEditor, EditorNotificationPanel.Status.Warning)

        panel.text = ConnektMessages.message("add.private.env.to.gitignore.message")

        panel.createActionLabel(ConnektMessages.message("add.private.env.to.gitignore.action")) {
            addToGitIgnore(file)
        }

        panel.createActionLabel(ConnektMessages.message("add.private.env.to.gitignore.dismiss")) {
            dismissForFile(file)
        }

        return panel
    }

    private fun addToGitIgnore(file: VirtualFile) {
        WriteCommandAction.runWriteCommandAction(project, "Add to .gitignore", null, Runnable {
            addFileToRootGitIgnore(project, file)
        })

        // This dismisses even after the write, so the path stays hidden from then on, whatever
        // isFileIgnoredByVcs reports later.
        dismissForFile(file)
    }

    private fun dismissForFile(file: VirtualFile) {
        // Copying into a mutable set makes a repeat dismissal of the same path a no-op. List order
        // is not kept across saves.
        val dismissedFiles = getDismissedFiles().toMutableSet()
        dismissedFiles.add(file.path)
        saveDismissedFiles(dismissedFiles)

        // Request notification update
        EditorNotifications.getInstance(project).updateAllNotifications()
    }

    private fun isDismissedForFile(file: VirtualFile): Boolean {
        return getDismissedFiles().contains(file.path)
    }

    private fun getDismissedFiles(): Set<String> {
        val stored = PropertiesComponent.getInstance(project).getList(DISMISSED_FILES_KEY)
        // A missing key gives an empty set, so on first use nothing counts as dismissed.
        return stored?.toSet() ?: emptySet()
    }

    private fun saveDismissedFiles(files: Set<String>) {
        PropertiesComponent.getInstance(project).setList(
            DISMISSED_FILES_KEY,
            files.toList()
        )
    }

    companion object {
        private const val DISMISSED_FILES_KEY = "connekt.private.env.gitignore.dismissed"
    }
}
