// Stand-in IDE: editor notification banners: computes the panels of each open file editor from the providers; shell commands list, click and open popups.
package standin.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.committed.LabeledComboBoxAction
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.EditorNotificationPanel
import com.intellij.ui.EditorNotificationProvider
import com.intellij.ui.EditorNotifications
import standin.Answers
import standin.Ide
import standin.Shell
import standin.ShellCommands
import standin.Ui
import standin.actions.Actions
import java.util.WeakHashMap
import javax.swing.JComponent

class EditorNotificationsImpl(private val project: Project) : EditorNotifications() {
    /**
     * The IDE recomputes banners asynchronously after this call, whereas here every open file is
     * updated before it returns.
     */
    override fun updateAllNotifications() = FileEditorManager.getInstance(project).openFiles.forEach { Banners.update(project, it) }
}

class BannerUpdater(private val project: Project) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) = Banners.update(project, file)
}

object Banners {
    private val EP = ProjectExtensionPointName<EditorNotificationProvider>("com.intellij.editorNotificationProvider")
    private val panels = WeakHashMap<FileEditor, List<JComponent>>()

    fun panels(fileEditor: FileEditor): List<JComponent> = synchronized(panels) { panels[fileEditor] } ?: emptyList()

    /** Asks every provider for the banners of [file] and keeps them for each of its open editors. */
    fun update(project: Project, file: VirtualFile) {
        val editors = FileEditorManager.getInstance(project).getAllEditors(file)
        if (editors.isEmpty()) return
        val makers = EP.getExtensions(project).mapNotNull { it.collectNotificationData(project, file) }
        for (editor in editors) {
            val list = makers.mapNotNull { it.apply(editor) }
            // The panels are only kept in this map, weakly keyed by editor; unlike the IDE, they
            // are never added to the editor's component.
            synchronized(panels) { panels[editor] = list }
        }
    }

    fun toolbars(c: JComponent) = Dialogs.walk(c).filterIsInstance<ActionToolbar>()

    private fun current(): Pair<FileEditor, DataContext>? {
        val editor = FileEditorManager.getInstance(Ide.project).selectedEditor ?: return null.also { Ui.show("no editor") }
        return editor to Actions.contextFor(editor.component)
    }

    fun printBanners() {
        val (editor, _) = current() ?: return
        val list = panels(editor)
        if (list.isEmpty()) Ui.show("no banners")
        for (panel in list) Ui.show(
            if (panel is EditorNotificationPanel) "banner [${panel.status}]: ${panel.text}" + panel.links.keys.joinToString("") { "  [$it]" }
            else "toolbar"
        )
    }

    fun click(label: String) {
        val (editor, context) = current() ?: return
        val handler = panels(editor).filterIsInstance<EditorNotificationPanel>().firstNotNullOfOrNull { it.links[label] }
        when (handler) {
            is Runnable -> handler.run()
            is String -> Actions.perform(ActionManager.getInstance().getAction(handler), "EditorNotificationPanel", context)
            else -> Ui.show("no banner label $label")
        }
    }

    /** Opens the popup of the combo box or popup group named [name] (class or text) in the editor's toolbar banner, or performs the button so named. */
    fun popup(name: String) {
        val (editor, context) = current() ?: return
        val found = mutableListOf<Pair<AnAction, String>>()
        fun collect(group: ActionGroup, place: String) {
            for (a in group.getChildren(Actions.event(group, place, context))) {
                found += a to place
                if (a is ActionGroup) collect(a, place)
            }
        }
        panels(editor).flatMap(::toolbars).forEach { collect(it.actionGroup, it.place) }
        fun named(a: AnAction, place: String) = a.javaClass.simpleName == name || a.javaClass.name == name ||
            (a as? LabeledComboBoxAction)?.label?.trimEnd(':') == name.trimEnd(':') ||
            a.templatePresentation.text == name || Actions.update(a, place, context).text == name
        val hit = found.firstOrNull { named(it.first, it.second) }
        when (val action = hit?.first ?: ActionManager.getInstance().getAction(name)) {
            null -> Ui.show("no popup $name")
            is ActionGroup -> Popups.show(action, context)
            else -> Actions.perform(action, hit?.second ?: Popups.PLACE, context)
        }
    }
}

class UiCommands : ShellCommands {
    override fun register() {
        Shell.command("banners", "banners of the current editor") { Banners.printBanners() }
        Shell.command("banner", "banner LABEL: clicks an action label of a banner") { Banners.click(Shell.rest) }
        Shell.command("popup", "popup ACTION: opens the popup of a toolbar combo box or group (class, text or id)") { Banners.popup(Shell.rest) }
        Shell.command("press", "press ACTION: clicks a toolbar button (class, text or id), or opens its popup") { Banners.popup(Shell.rest) }
        Shell.command("choose", "choose N: performs item N of the last popup") { Popups.choose(it.firstOrNull()?.toIntOrNull() ?: 0) }
        Shell.command("answer", "answer ok|cancel|yes|no [field=Label:value] [check=Label:true]: queues a dialog answer") { Answers.add(Shell.rest) }
    }
}
