/*
 * Turns a Postman collection file selected in the IDE into a new Connekt script in the same
 * directory. update shows the action only when the selected virtual file passes
 * isPostmanCollectionFile. actionPerformed parses the file's PSI text with
 * PostmanCollectionConverter, builds a template from the request models, picks a unique file name
 * in the directory and creates the script inside a write command.
 */
package io.belteria.connekt.intellij.postman

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.util.IncorrectOperationException
import io.belteria.connekt.intellij.template.buildTemplate
import io.belteria.connekt.intellij.utils.createConnektFileUniqueName
import io.belteria.connekt.intellij.utils.createConnektScriptFromTemplate

@Suppress("unused")
class ConvertPostmanCollectionAction : AnAction() {
    /**
     * update runs on a background thread, so the collection check must not need the UI thread.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val project = e.project ?: return
        val virtualFile = e.getData(PlatformDataKeys.VIRTUAL_FILE)
        // With no selected file the action is both hidden and disabled.
        e.presentation.setEnabledAndVisible(virtualFile?.let { isPostmanCollectionFile(it, project) } ?: false)
    }

    @Suppress("UnstableApiUsage")
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val psiFile = e.getData(PlatformDataKeys.PSI_FILE) ?: return

        val converter = PostmanCollectionConverter()
        val requestTemplates = converter.parse(psiFile.text)
        val template = requestTemplates.buildTemplate(project)
        val targetDir = psiFile.containingDirectory!!
        val connektFileName = createConnektFileUniqueName(psiFile, targetDir)

        // Creating the file inside a write command keeps the change under a write action and makes
        // it one undoable step.
        WriteCommandAction.writeCommandAction(project)
            .run<IncorrectOperationException> { createConnektScriptFromTemplate(targetDir, connektFileName, template) }
    }
}
