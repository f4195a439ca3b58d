// Stand-in IDE: the daemon (DaemonCodeAnalyzer) that runs the `localInspection` extensions and the inlay hints of open editors, its problems list and quick fixes.
package standin.editor

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInspection.GlobalInspectionContext
import com.intellij.codeInspection.InspectionManagerBase
import com.intellij.codeInspection.LocalInspectionEP
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.codeInspection.InspectionManager
import com.intellij.lang.Language
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.CommandProcessor
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import standin.Ui
import java.util.concurrent.atomic.AtomicBoolean

/** Runs the inspections and inlay hints of open editors when restarted and after PSI changes. */
class DaemonStandIn(private val project: Project) : DaemonCodeAnalyzer() {
    private val pending = AtomicBoolean()

    init {
        project.messageBus.connect(project).subscribe(PsiModificationTracker.TOPIC, PsiModificationTracker.Listener {
            if (pending.compareAndSet(false, true)) ApplicationManager.getApplication().invokeLater { pending.set(false); rerun(null) }
        })
    }

    override fun restart() = ApplicationManager.getApplication().invokeLater { rerun(null) }

    override fun restart(file: PsiFile) = ApplicationManager.getApplication().invokeLater { rerun(file.virtualFile) }

    /**
     * Only local inspections and inlay hints are rerun; the platform daemon also runs annotators
     * and its other highlighting passes, which never run here.
     */
    fun rerun(file: VirtualFile?) {
        if (project.isDisposed) return
        for (editor in Hints.openEditors(project)) {
            if (file == null || Hints.psiFile(editor)?.virtualFile == file) {
                Inspections.analyze(editor)
                Hints.collect(editor)
            }
        }
    }

    override fun settingsChanged() = restart()
    /**
     * These settings are ignored: this daemon has no timer, no highlighting switch and no
     * auto-import, so highlighting always counts as available and import hints as off.
     */
    override fun setUpdateByTimerEnabled(value: Boolean) {}
    override fun disableUpdateByTimer(parentDisposable: Disposable) {}
    override fun isHighlightingAvailable(file: PsiFile) = true
    override fun setImportHintsEnabled(file: PsiFile, value: Boolean) {}
    override fun resetImportHintsEnabledForProject() {}
    override fun setHighlightingEnabled(file: PsiFile, value: Boolean) {}
    override fun isImportHintsEnabled(file: PsiFile) = false
    override fun isAutohintsAvailable(file: PsiFile) = false
    override fun autoImportReferenceAtCursor(editor: Editor, file: PsiFile) {}
}

class InspectionManagerStandIn(project: Project) : InspectionManagerBase(project) {
    /**
     * Global inspections are refused with an exception, whereas the platform returns a context for
     * running them.
     */
    override fun createNewGlobalContext(): GlobalInspectionContext = throw UnsupportedOperationException("no global inspections")
    override fun createNewGlobalContext(reuse: Boolean): GlobalInspectionContext = createNewGlobalContext()
}

/** Opening a file's editor runs the daemon on it. */
class DaemonOnFileOpened(private val project: Project) : FileEditorManagerListener {
    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        val daemon = DaemonCodeAnalyzer.getInstance(project) as DaemonStandIn
        ApplicationManager.getApplication().invokeLater { daemon.rerun(file) }
    }
}

object Inspections {
    private val PROBLEMS = Key.create<Pair<Long, List<ProblemDescriptor>>>("standin.problems")

    /** Runs every matching enabled local inspection over each element of [file]. */
    fun run(file: PsiFile): List<ProblemDescriptor> {
        val manager = InspectionManager.getInstance(file.project)
        val out = mutableListOf<ProblemDescriptor>()
        for (ep in LocalInspectionEP.LOCAL_INSPECTION.extensionList) {
            // Only the extension's enabled-by-default flag decides here; the platform takes the
            // enabled state from the current inspection profile.
            if (!ep.enabledByDefault) continue
            val language = ep.language?.takeIf { it.isNotBlank() }?.let { Language.findLanguageByID(it) ?: continue }
            if (language != null && !file.language.isKindOf(language)) continue
            val tool = ep.instantiateTool() as? LocalInspectionTool ?: continue
            if (!tool.isAvailableForFile(file)) continue
            val holder = ProblemsHolder(manager, file, true)
            val visitor = tool.buildVisitor(holder, true)
            PsiTreeUtil.processElements(file) { it.accept(visitor); true }
            out += holder.results
        }
        return out
    }

    fun analyze(editor: Editor) {
        val file = Hints.psiFile(editor) ?: return
        editor.putUserData(PROBLEMS, file.manager.modificationTracker.modificationCount to run(file))
    }

    /** The problems of [editor]'s file from the daemon's last run, run again when the PSI changed since. */
    fun problems(editor: Editor): List<ProblemDescriptor> {
        val file = Hints.psiFile(editor) ?: return emptyList()
        val stamp = file.manager.modificationTracker.modificationCount
        if (editor.getUserData(PROBLEMS)?.first != stamp) analyze(editor)
        return editor.getUserData(PROBLEMS)?.second.orEmpty()
    }

    fun print(editor: Editor) {
        val problems = problems(editor)
        if (problems.isEmpty()) Ui.show("(no problems)")
        problems.forEachIndexed { i, d ->
            val text = d.descriptionTemplate.replace("#ref", d.psiElement?.text ?: "").replace("#loc", "").trim()
            Ui.show("${i + 1}. line ${d.lineNumber + 1}: $text (${d.highlightType})")
            val fixes = d.fixes.orEmpty()
            if (fixes.isNotEmpty()) Ui.show("   fixes: " + fixes.mapIndexed { j, f -> "${j + 1}) ${f.name}" }.joinToString("  "))
        }
    }

    /** Applies quick fix [fixNumber] of problem [number] (both 1-based), in a write command when the fix wants one. */
    fun fix(editor: Editor, number: Int, fixNumber: Int) {
        val project = editor.project ?: return
        val descriptor = problems(editor).getOrNull(number - 1) ?: return Ui.show("no problem $number")
        val fix = descriptor.fixes?.getOrNull(fixNumber - 1) as? LocalQuickFix ?: return Ui.show("problem $number has no fix $fixNumber")
        Ui.show("fix: ${fix.name}")
        val apply = Runnable { fix.applyFix(project, descriptor) }
        if (fix.startInWriteAction()) WriteCommandAction.runWriteCommandAction(project, fix.name, null, apply)
        else CommandProcessor.getInstance().executeCommand(project, apply, fix.name, null)
    }
}
