// Stand-in IDE: the structure view and project view of the shell, and the shell commands of the editor features.
package standin.editor

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import org.jetbrains.kotlin.psi.KtFile
import standin.Ide
import standin.Shell
import standin.ShellCommands
import standin.Ui

/** The structure-view root of a file: a Kotlin file's top-level declarations and statements, merged with the extensions'. */
class FileStructureElement(file: PsiFile) : PsiTreeElementBase<PsiFile>(file) {
    override fun getChildrenBase(): Collection<StructureViewTreeElement> {
        val file = element as? KtFile ?: return emptyList()
        return (file.script?.declarations ?: file.declarations).map { ElementStructureElement(it) }
    }

    override fun getPresentableText() = element?.name
}

class ElementStructureElement(element: PsiElement) : PsiTreeElementBase<PsiElement>(element) {
    /**
     * Declarations get no children here, so the members of classes and objects are not shown,
     * unlike the Kotlin plugin's structure view, which nests them under their class.
     */
    override fun getChildrenBase(): Collection<StructureViewTreeElement> = emptyList()

    override fun getPresentableText() = element?.let { (it as? PsiNamedElement)?.name ?: it.text.lineSequence().first().take(60) }
}

class PsiFileNode(project: Project, file: PsiFile) : ProjectViewNode<PsiFile>(project, file)

object Views {
    fun printStructure(file: PsiFile) {
        fun print(node: StructureViewTreeElement, indent: String) {
            val p = node.presentation
            Ui.show(indent + p.presentableText + (p.locationString?.let { "  ($it)" } ?: "") + (p.getIcon(false)?.let { "  [$it]" } ?: ""))
            node.children.forEach { print(it, "$indent  ") }
        }
        val root = FileStructureElement(file)
        Ui.show("structure of ${file.name}:")
        root.children.forEach { print(it, "  ") }
    }

    /** The project's files (hidden folders skipped) with the icons the project-view decorators give them. */
    fun printFiles(project: Project) {
        val base = project.baseDir ?: return
        val decorators = ProjectViewNodeDecorator.EP.getExtensions(project)
        VfsUtilCore.iterateChildrenRecursively(base, { !it.name.startsWith(".") }) { file ->
            val psi = if (file.isDirectory) null else PsiManager.getInstance(project).findFile(file)
            if (psi != null) {
                val data = PresentationData()
                val node = PsiFileNode(project, psi)
                decorators.forEach { it.decorate(node, data) }
                Ui.show(VfsUtilCore.getRelativePath(file, base) + "  [" + (data.getIcon(false) ?: "${file.fileType.name} file") + "]")
            }
            true
        }
    }
}

class FeatureCommands : ShellCommands {
    override fun register() {
        Shell.command("inlays", "the inlays of the current editor, by line ([clickable] parts)") { withEditor { Hints.print(it) } }
        Shell.command("click", "click LINE TEXT: clicks the part TEXT of an inlay on (or above) LINE") { args ->
            withEditor { Hints.click(it, args.firstOrNull()?.toIntOrNull() ?: 0, args.drop(1).joinToString(" ")) }
        }
        Shell.command("problems", "the problems the inspections find in the current file, with their quick fixes") { withEditor { Inspections.print(it) } }
        Shell.command("fix", "fix N [M]: applies quick fix M (default 1) of problem N") { args ->
            withEditor { Inspections.fix(it, args.firstOrNull()?.toIntOrNull() ?: 0, args.getOrNull(1)?.toIntOrNull() ?: 1) }
        }
        Shell.command("structure", "the structure view of the current file") { withEditor { e -> Hints.psiFile(e)?.let(Views::printStructure) } }
        Shell.command("files", "the project's files with their project-view icons") { Views.printFiles(Ide.project) }
    }

    private fun withEditor(block: (Editor) -> Unit) {
        val editor = FileEditorManager.getInstance(Ide.project).selectedTextEditor
        if (editor == null) Ui.show("no editor is open") else block(editor)
    }
}
