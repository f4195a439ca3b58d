// Stand-in IDE: updates and performs actions in a data context: an editor's, a project-view folder's, or a component's.
package standin.actions

import com.intellij.ide.IdeView
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import standin.Ide
import java.awt.Component
import java.awt.event.MouseEvent

object Actions {
    /** A fresh event for [action]: a copy of its template presentation, and a click on the context component. */
    fun event(action: AnAction, place: String, dataContext: DataContext): AnActionEvent {
        val click = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)?.let { MouseEvent(it, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false) }
        return AnActionEvent(click, dataContext, place, action.templatePresentation.clone())
    }

    fun update(action: AnAction, place: String, dataContext: DataContext): Presentation =
        event(action, place, dataContext).also { action.update(it) }.presentation

    /** Updates [action] and performs it when enabled. */
    fun perform(action: AnAction, place: String, dataContext: DataContext) {
        val e = event(action, place, dataContext)
        action.update(e)
        if (e.presentation.isEnabled) action.actionPerformed(e)
    }

    fun editorContext(editor: Editor): DataContext = DataContext { id ->
        val project = editor.project
        when (id) {
            CommonDataKeys.PROJECT.name -> project
            CommonDataKeys.EDITOR.name -> editor
            CommonDataKeys.VIRTUAL_FILE.name -> editor.virtualFile
            CommonDataKeys.PSI_FILE.name -> project?.let { PsiDocumentManager.getInstance(it).getPsiFile(editor.document) }
            PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> editor.contentComponent
            else -> null
        }
    }

    /** The context of the project view with [file] (a folder or a file) selected, as for its popup menu. */
    fun projectViewContext(project: Project, file: VirtualFile): DataContext = DataContext { id ->
        val psi = PsiManager.getInstance(project)
        val dir = psi.findDirectory(if (file.isDirectory) file else file.parent)
        when (id) {
            CommonDataKeys.PROJECT.name -> project
            CommonDataKeys.VIRTUAL_FILE.name -> file
            CommonDataKeys.PSI_FILE.name -> if (file.isDirectory) null else psi.findFile(file)
            LangDataKeys.IDE_VIEW.name -> dir?.let {
                object : IdeView {
                    override fun getDirectories() = arrayOf(it)
                    override fun getOrChooseDirectory() = it
                }
            }
            else -> null
        }
    }

    /** The context of [component]: its editor's if it is inside one, else the open project's. */
    fun contextFor(component: Component?): DataContext {
        var c = component
        while (c != null && c !is EditorImpl.EditorComponent) c = c.parent
        if (c is EditorImpl.EditorComponent) return editorContext(c.editor)
        val project = Ide.project
        return DataContext { if (it == CommonDataKeys.PROJECT.name) project else null }
    }
}
