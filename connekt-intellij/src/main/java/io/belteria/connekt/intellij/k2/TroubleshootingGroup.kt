/*
 * Builds a popup toolbar group offering to re-open the focused editor's file, plus an action
 * looked up by id when one is registered.
 */
package io.belteria.connekt.intellij.k2

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.fileEditor.FileEditorManager

class TroubleshootingGroup : DefaultActionGroup("Troubleshooting", "", AllIcons.Diff.MagicResolveToolbar) {
    init {
        isPopup = true
        // Closing then reopening the same virtual file replaces its editor with a fresh one; true
        // focuses it.
        add(object : AnAction("Re-Open File") {
            override fun actionPerformed(e: AnActionEvent) {
                // A missing project, editor or file makes the action do nothing.
                val project = e.project ?: return
                val editor = e.getData(PlatformDataKeys.EDITOR) ?: return
                val virtualFile = editor.virtualFile ?: return

                val editorManager = FileEditorManager.getInstance(project)
                editorManager.closeFile(virtualFile)
                editorManager.openFile(virtualFile, true)
            }
        })

        // The lookup runs once at construction, so an action registered later is not added.
        val repairIdeAction = ActionManager.getInstance().getAction("CallSaul")
        if (repairIdeAction != null) {
            addAction(repairIdeAction)
        }
    }

    /**
     * Update may run off the UI thread; it only touches presentation.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        super.update(e)
        // Shows the group's text beside its icon in a toolbar.
        e.presentation.putClientProperty(ActionUtil.SHOW_TEXT_IN_TOOLBAR, true)
    }
}
