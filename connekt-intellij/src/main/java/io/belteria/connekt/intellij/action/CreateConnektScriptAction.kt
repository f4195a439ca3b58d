/*
 * Creates a Connekt script file from an internal file template through the platform's
 * create-from-template flow. The action appears only in context menus that supply an IDE view. The
 * dialog built here offers one script kind. The target directory comes from the view, but a
 * directory under another scratch root type is redirected to the Connekt scratch root. createFile
 * then instantiates the chosen template with a .connekt extension.
 */
package io.belteria.connekt.intellij.action

import com.intellij.ide.IdeView
import com.intellij.ide.actions.CreateFileFromTemplateAction
import com.intellij.ide.actions.CreateFromTemplateAction
import com.intellij.ide.actions.CreateFileFromTemplateDialog
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.scratch.ScratchFileService
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import io.belteria.connekt.intellij.ConnektIcons
import io.belteria.connekt.intellij.connektMessage
import io.belteria.connekt.intellij.scratch.ConnektScratchUtils
import io.belteria.connekt.intellij.scratch.ConnektScriptScratchRootType
import io.belteria.connekt.intellij.utils.resolveOrCreateConnektDirectory
import org.jetbrains.kotlin.idea.core.util.toPsiDirectory

class CreateConnektScriptAction : CreateFromTemplateAction<PsiFile>(
    "Connekt Script",
    "Creates Connekt script file",
    ConnektIcons.CONNEKT_SCRIPT_ICON
) {

    override fun update(e: AnActionEvent) {
        // Requires both a context-menu invocation and an IDE view, so invoking the action in any
        // other way hides and disables it.
        val isAvailable = e.isFromContextMenu && e.getData(LangDataKeys.IDE_VIEW) != null
        e.presentation.isEnabledAndVisible = isAvailable
    }

    override fun getDirectory(project: Project, view: IdeView): PsiDirectory? {
        // With no directory chosen, this falls back to the Connekt scratch root, which can still
        // be null if that directory cannot be resolved or created.
        val selectedDirectory = view.orChooseDirectory
            ?: return getOrCreateConnektScratchRootPsiDirectory(project)
        val scratchesType = ScratchFileService.getInstance().getRootType(selectedDirectory.virtualFile)
        // A directory under some other scratch root type is replaced by the Connekt scratch root;
        // directories outside scratches (null root type) and those already under the Connekt root
        // are kept.
        return if (scratchesType != null && scratchesType !is ConnektScriptScratchRootType) {
            getOrCreateConnektScratchRootPsiDirectory(project)
        } else {
            selectedDirectory
        }
    }

    /**
     * Gets the scratch root path for the Connekt root type, resolves or creates that directory and
     * wraps it as a PSI directory; the result is null when the directory cannot be obtained.
     */
    private fun getOrCreateConnektScratchRootPsiDirectory(project: Project): PsiDirectory? {
        val rootPath = ScratchFileService.getInstance().getRootPath(ConnektScratchUtils.rootType)
        val file = resolveOrCreateConnektDirectory(rootPath)
        return file?.toPsiDirectory(project)
    }

    override fun createFile(name: String, templateName: String, dir: PsiDirectory): PsiFile? {
        // Appends .connekt to the name the user typed, passes no default template property and
        // asks for the created file to be opened.
        return FileTemplateManager.getInstance(dir.project).getInternalTemplate(templateName)
            .let { template ->
                CreateFileFromTemplateAction.createFileFromTemplate(
                    name + ".connekt",
                    template,
                    dir,
                    null,
                    true
                )
            }
    }

    override fun buildDialog(
        project: Project,
        directory: PsiDirectory,
        builder: CreateFileFromTemplateDialog.Builder
    ) {
        // Registers a single kind whose template name, ConnektScript, is the templateName that
        // createFile later receives.
        builder.setTitle(connektMessage("connekt.script.dialog.title"))
            .addKind("Connekt script", ConnektIcons.CONNEKT_SCRIPT_ICON, "ConnektScript")
    }

    override fun getActionName(directory: PsiDirectory?, newName: String, templateName: String?): String {
        // Returns the same localized name whatever the directory, new name or template.
        return connektMessage("connekt.script.create.action.name")
    }
}
