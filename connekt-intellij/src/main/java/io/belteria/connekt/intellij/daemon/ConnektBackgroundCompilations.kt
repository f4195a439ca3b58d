/*
 * Keeps one compile caller per script file for each project and starts compiles from document
 * edits. The trigger sees every document change and drops those made with background compilation
 * off or outside Connekt files. For the rest it finds the file's project and schedules that file's
 * caller with the debounce delay. Callers are created on first request, and all are cancelled when
 * the service is disposed.
 */
package io.belteria.connekt.intellij.daemon

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFile
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import io.belteria.connekt.intellij.script.isConnektFile
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration.Companion.milliseconds

/**
 * One background compilation caller per script of the project.
 */
@Service(Service.Level.PROJECT)
internal class ConnektBackgroundCompilations(private val project: Project) : Disposable {
    private val callers = ConcurrentHashMap<VirtualFile, ConnektBackgroundCompilationCaller>()

    /**
     * computeIfAbsent hands the trigger and the status action the same caller for a file, even
     * when they ask at the same time, so they share its state.
     */
    fun callerFor(file: VirtualFile): ConnektBackgroundCompilationCaller =
        callers.computeIfAbsent(file) { ConnektBackgroundCompilationCaller(project, it) }

    override fun dispose() {
        callers.values.forEach { it.cancel() }
    }

    companion object {
        /**
         * Edits closer together than this start a single compile.
         */
        val DEBOUNCE_DELAY = 500.milliseconds

        fun getInstance(project: Project): ConnektBackgroundCompilations = project.service()
    }
}

/**
 * Schedules a background compile of a Connekt script on every edit while background compilation
 * is on.
 */
internal class ConnektBackgroundCompilationTrigger : DocumentListener {
    override fun documentChanged(event: DocumentEvent) {
        // Checked on each edit, so turning the setting off stops new compiles without dropping
        // existing callers.
        if (!ConnektEvaluatorSettings.getInstance().state.backgroundCompilation) return
        val file = FileDocumentManager.getInstance().getFile(event.document) ?: return
        if (!file.isConnektFile()) return
        // A file that no project claims gets no compile.
        val project = ProjectLocator.getInstance().guessProjectForFile(file) ?: return
        ConnektBackgroundCompilations.getInstance(project).callerFor(file)
            .schedule(ConnektBackgroundCompilations.DEBOUNCE_DELAY)
    }
}
