// Stand-in IDE: the shell commands of runs: run, configs, markers, marker, check, config-edit.
package standin.run

import com.intellij.execution.Location
import com.intellij.execution.PsiLocation
import com.intellij.execution.RunManager
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.dashboard.RunDashboardCustomizer
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.lineMarker.RunLineMarkerContributor
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.SyntaxTraverser
import standin.Ide
import standin.Shell
import standin.ShellCommands
import standin.Ui
import standin.actions.Actions

private const val PLACE = "EditorGutterPopup"

class RunCommands : ShellCommands {
    private val runManager get() = RunManager.getInstance(Ide.project)

    override fun register() {
        Shell.command("run", "run [expand]: the last run's console once its process ended (folds as placeholders, outermost ones opened by expand; links and inlays marked)") { args ->
            printLastRun(args.firstOrNull() == "expand")
        }
        Shell.command("configs", "the run configurations (* selected) and the element each leads to") { printConfigs() }
        Shell.command("markers", "the run markers of the current editor") { printMarkers() }
        Shell.command("marker", "marker LINE [N]: the actions of the run marker on LINE; N performs action N") { args ->
            marker(args.getOrNull(0)?.toIntOrNull() ?: 0, args.getOrNull(1)?.toIntOrNull())
        }
        Shell.command("check", "check [NAME]: checks the named (or selected) configuration") { check(Shell.rest) }
        Shell.command("config-edit", "config-edit NAME: the configuration's settings editor, filled by the next answer") { edit(Shell.rest) }
    }

    /** Commands run on the EDT: waits there for the process, prints once the console has settled. */
    private fun printLastRun(expand: Boolean) {
        val run = Runs.last ?: return Ui.show("No run yet")
        if (!run.processHandler.waitFor(120_000)) Ui.show("(still running after 2 minutes)")
        val console = run.executionConsole as? ConsoleViewImpl ?: return
        Ide.schedule(300, true) {
            console.flushDeferredText()
            Ui.show("Run: ${run.displayName}")
            render(console, expand).trimEnd('\n').lines().forEach(Ui::show)
        }
    }

    private fun render(console: ConsoleViewImpl, expand: Boolean): String {
        val editor = console.editor ?: return ""
        val text = editor.document.text
        val collapsed = editor.foldingModel.allFoldRegions.filter { it.isValid && !it.isExpanded }
        val folds = if (!expand) collapsed else collapsed.filter { f ->
            collapsed.any { it !== f && it.startOffset <= f.startOffset && it.endOffset >= f.endOffset }
        }
        val inlays = editor.inlayModel.getInlineElementsInRange(0, text.length).groupBy { it.offset }
        val out = StringBuilder()
        var i = 0
        while (i <= text.length) {
            inlays[i]?.forEach { out.append("[inlay: ${it.renderer}]") }
            if (i == text.length) break
            val fold = folds.filter { it.startOffset == i }.maxByOrNull { it.endOffset }
            val link = console.links.firstOrNull { it.start == i && it.end > i }
            when {
                fold != null -> out.append(fold.placeholderText).also { i = fold.endOffset }
                link != null -> out.append("[link: ${text.substring(i, link.end)}]").also { i = link.end }
                else -> text[i++].let { if (it !in '\ue000'..'\uf8ff') out.append(it) }
            }
        }
        return out.toString()
    }

    /** With each configuration, the element the Services view navigates to (from the first applicable customizer). */
    private fun printConfigs() {
        if (runManager.allSettings.isEmpty()) return Ui.show("No run configurations")
        for (s in runManager.allSettings) {
            val mark = if (s == runManager.selectedConfiguration) "*" else " "
            Ui.show("$mark ${s.name} [${s.type.getDisplayName()}]${if (s.isTemporary) " (temporary)" else ""}")
            val element = runReadAction {
                RunDashboardCustomizer.EP_NAME.extensionList.filter { it.isApplicable(s, null) }.firstNotNullOfOrNull { it.getPsiElement(s.configuration) }
            } ?: continue
            val file = element.containingFile
            val line = file?.let { PsiDocumentManager.getInstance(Ide.project).getDocument(it) }?.getLineNumber(element.textRange.startOffset) ?: 0
            Ui.show("    -> ${file?.name}:${line + 1} ${element.text.lineSequence().first().take(60)}")
        }
    }

    private class Marker(val line: Int, val element: PsiElement, val info: RunLineMarkerContributor.Info)

    private class Item(val action: AnAction?, val text: String)

    private fun markers(editor: Editor): List<Marker> {
        PsiDocumentManager.getInstance(Ide.project).commitAllDocuments()
        return runReadAction {
            val file = PsiDocumentManager.getInstance(Ide.project).getPsiFile(editor.document) ?: return@runReadAction emptyList()
            val contributors = RunLineMarkerContributor.EXTENSION.allForLanguage(file.language)
            SyntaxTraverser.psiTraverser(file).filter { it.firstChild == null }.toList().flatMap { leaf ->
                contributors.mapNotNull { c -> c.getInfo(leaf)?.let { Marker(editor.document.getLineNumber(leaf.textRange.startOffset) + 1, leaf, it) } }
            }
        }
    }

    /** The gutter's data context: the editor's, with the marker's element as the location. */
    private fun context(editor: Editor, element: PsiElement): DataContext {
        val base = Actions.editorContext(editor)
        val location = PsiLocation(element)
        return DataContext { id -> if (id == Location.DATA_KEY.name) location else base.getData(id) }
    }

    /** The marker's popup: groups inlined, separators as headers, hidden actions left out. */
    private fun items(actions: List<AnAction>, context: DataContext): List<Item> = actions.flatMap { action ->
        val presentation = if (action is Separator) null else Actions.update(action, PLACE, context)
        when {
            // A separator with no text gives nothing here, whereas an IDE popup draws it as a
            // plain line.
            action is Separator -> listOfNotNull(action.text?.let { Item(null, "-- $it --") })
            !presentation!!.isVisible -> emptyList()
            // Every group is flattened into the list whatever its popup flag, whereas IntelliJ
            // shows a popup group as a submenu and inlines only the others.
            action is ActionGroup -> items(action.getChildren(Actions.event(action, PLACE, context)).toList(), context)
            else -> listOf(Item(action, presentation.text + if (presentation.isEnabled) "" else " (disabled)"))
        }
    }

    private fun printMarkers() {
        val editor = FileEditorManager.getInstance(Ide.project).selectedTextEditor ?: return Ui.show("No editor open")
        for (m in markers(editor).ifEmpty { return Ui.show("No run markers") }) {
            val texts = items(m.info.actions.toList(), context(editor, m.element)).filter { it.action != null }.joinToString(" | ") { it.text }
            Ui.show("${m.line}: [${m.info.icon}] $texts")
        }
    }

    private fun marker(line: Int, number: Int?) {
        val editor = FileEditorManager.getInstance(Ide.project).selectedTextEditor ?: return Ui.show("No editor open")
        val marker = markers(editor).firstOrNull { it.line == line } ?: return Ui.show("No run marker on line $line")
        val context = context(editor, marker.element)
        val items = items(marker.info.actions.toList(), context)
        val actionable = items.filter { it.action != null }
        if (number == null) return items.forEach { Ui.show(if (it.action == null) "   ${it.text}" else "${actionable.indexOf(it) + 1}. ${it.text}") }
        val item = actionable.getOrNull(number - 1) ?: return Ui.show("No action $number on the marker of line $line")
        Ui.show("> ${item.text}")
        Actions.perform(item.action!!, PLACE, context)
    }

    private fun find(name: String) = (if (name.isBlank()) runManager.selectedConfiguration else runManager.findConfigurationByName(name))?.configuration
        ?: null.also { Ui.show(if (name.isBlank()) "No configuration selected" else "No configuration '$name'") }

    private fun check(name: String) {
        val configuration = find(name) ?: return
        try {
            runReadAction { configuration.checkConfiguration() }
            Ui.show("OK")
        } catch (e: ConfigurationException) {
            Ui.show("Error: ${e.message}")
        }
    }

    private fun edit(name: String) {
        val configuration = find(name) ?: return
        @Suppress("UNCHECKED_CAST")
        val editor = configuration.configurationEditor as SettingsEditor<RunConfiguration>
        editor.resetFrom(configuration)
        val dialog = object : DialogWrapper(configuration.project) {
            init {
                title = "Run/Debug Configuration: ${configuration.name}"
                init()
            }

            override fun createCenterPanel() = editor.getComponent()
        }
        if (!dialog.showAndGet()) return
        try {
            editor.applyTo(configuration)
            Ui.show("Applied to '${configuration.name}'")
        } catch (e: ConfigurationException) {
            Ui.show("Error: ${e.message}")
        }
    }
}
