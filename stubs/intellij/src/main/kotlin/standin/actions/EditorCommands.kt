// Stand-in IDE: the shell commands of editors and actions: edit, caret, type, show, editors, action, group, toolbar.
package standin.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ComboBoxAction
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vcs.changes.committed.LabeledComboBoxAction
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import standin.Ide
import standin.Shell
import standin.ShellCommands
import standin.Ui
import standin.ui.Banners
import java.nio.file.Path

private const val PLACE = "EditorToolbar"

class EditorCommands : ShellCommands {
    private val manager get() = FileEditorManager.getInstance(Ide.project)

    override fun register() {
        Shell.command("edit", "edit FILE: opens FILE in an editor and shows it") {
            val file = file(Shell.rest) ?: return@command
            if (manager.openFile(file, true).isEmpty()) Ui.show("cannot open ${Shell.rest}") else editor()?.let(::show)
        }
        Shell.command("caret", "caret LINE:COL: moves the caret (1-based)") { args ->
            val editor = editor() ?: return@command
            val at = args.firstOrNull()?.split(':')?.map { it.toIntOrNull() ?: 1 } ?: return@command Ui.show("caret LINE:COL")
            editor.caretModel.moveToLogicalPosition(LogicalPosition(at[0] - 1, at.getOrElse(1) { 1 } - 1))
            editor.caretModel.logicalPosition.let { Ui.show("caret at ${it.line + 1}:${it.column + 1}") }
        }
        Shell.command("type", "type TEXT: types TEXT at the caret (\\n: newline, \\t: tab)") {
            val editor = editor() ?: return@command
            val text = Shell.rest.replace("\\n", "\n").replace("\\t", "\t")
            // The text goes into the document as one raw insert inside a write command, so unlike
            // typing in the IDE, no typed-character handlers run: brackets and quotes are not
            // auto-closed and no indentation is added.
            WriteCommandAction.runWriteCommandAction(editor.project, "Typing", null, {
                val offset = editor.caretModel.offset
                editor.document.insertString(offset, text)
                editor.caretModel.moveToOffset(offset + text.length)
            })
            PsiDocumentManager.getInstance(Ide.project).commitDocument(editor.document)
        }
        Shell.command("show", "shows the current editor") { editor()?.let(::show) }
        Shell.command("editors", "lists the open editors (* the selected one)") {
            if (manager.openFiles.isEmpty()) Ui.show("no editors")
            for (f in manager.openFiles) Ui.show((if (f == manager.currentFile) "* " else "  ") + f.presentableUrl)
        }
        Shell.command("action", "action ID [in PATH]: updates and performs an action in the editor (or on PATH in the project view)") { args ->
            val action = ActionManager.getInstance().getAction(args.firstOrNull() ?: "") ?: return@command Ui.show("no action ${args.firstOrNull()}")
            val inDir = args.getOrNull(1) == "in"
            val context = if (inDir) Actions.projectViewContext(Ide.project, file(Shell.rest.substringAfter(" in ").trim()) ?: return@command) else context()
            val place = if (inDir) "ProjectViewPopup" else PLACE
            val p = Actions.update(action, place, context)
            Ui.show("[${p.text ?: args[0]}] ${state(p)}")
            if (!p.isEnabledAndVisible) return@command
            if (action is ActionGroup && !p.isPerformGroup) children(action, place, context, "  ") else Actions.perform(action, place, context)
        }
        Shell.command("group", "group ID: lists a group's children") { args ->
            val group = ActionManager.getInstance().getAction(args.firstOrNull() ?: "") as? ActionGroup
            if (group == null) Ui.show("no group ${args.firstOrNull()}") else children(group, PLACE, context(), "  ")
        }
        Shell.command("toolbar", "shows the current editor's toolbars") {
            val fileEditor = manager.selectedEditor ?: return@command Ui.show("no editor")
            val toolbars = Banners.panels(fileEditor).flatMap(Banners::toolbars)
            if (toolbars.isEmpty()) Ui.show("no toolbar")
            toolbars.forEachIndexed { n, t ->
                Ui.show("toolbar ${n + 1}:")
                children(t.actionGroup, t.place, Actions.contextFor(t.targetComponent), "  ")
            }
        }
    }

    private fun editor(): Editor? = manager.selectedTextEditor ?: null.also { Ui.show("no editor") }

    private fun context(): DataContext = manager.selectedTextEditor?.let(Actions::editorContext) ?: Actions.contextFor(null)

    private fun file(path: String) = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Path.of(Ide.project.basePath!!).resolve(path))
        ?: null.also { Ui.show("no file $path") }

    private fun state(p: Presentation) = if (!p.isVisible) "hidden" else if (!p.isEnabled) "disabled" else "enabled"

    /** Prints the children of [group] updated in [context]: text, icon, state; subgroups indented under their line. */
    private fun children(group: ActionGroup, place: String, context: DataContext, indent: String) {
        for (a in group.getChildren(Actions.event(group, place, context))) {
            if (a is Separator) {
                Ui.show("$indent----" + (a.text?.let { " $it" } ?: ""))
                continue
            }
            val p = Actions.update(a, place, context)
            val text = (if (a is LabeledComboBoxAction) "${a.label} " else "") + (p.text ?: a.javaClass.simpleName)
            val popup = a is ActionGroup && (a.isPopup || p.isPopupGroup)
            val marks = listOfNotNull(p.icon?.let { "icon $it" }, state(p), "combo box".takeIf { a is ComboBoxAction }, "popup".takeIf { popup })
            Ui.show("$indent- $text (${marks.joinToString(", ")})")
            if (a is ActionGroup && p.isVisible) children(a, place, context, "$indent    ")
        }
    }

    /** Prints [editor] as a person sees it: collapsed folds as their placeholders, block inlays as lines `» text`, the caret as `|`. */
    fun show(editor: Editor) {
        val doc = editor.document
        val text = doc.charsSequence
        val folds = editor.foldingModel.allFoldRegions.filter { !it.isExpanded }
        val inlays = editor.inlayModel.getBlockElementsInRange(0, text.length)
        val out = StringBuilder()
        var line = -1
        var i = 0
        while (true) {
            val l = doc.getLineNumber(i)
            if (l != line) {
                if (line >= 0) out.append('\n')
                line = l
                inlays.filter { doc.getLineNumber(it.offset) == l }.forEach { out.append("» ${it.renderer}\n") }
            }
            if (i == editor.caretModel.offset) out.append('|')
            val fold = folds.filter { it.startOffset == i }.maxByOrNull { it.endOffset }
            if (fold != null) {
                out.append(fold.placeholderText)
                i = fold.endOffset
                line = doc.getLineNumber(i)
                continue
            }
            if (i >= text.length) break
            if (text[i] != '\n') out.append(text[i])
            i++
        }
        Ui.show("--- ${editor.virtualFile?.name ?: "editor"} ---")
        out.lines().forEach(Ui::show)
    }
}
