// Stand-in IDE: read/write action support: suspending read actions run at once (the committed-documents constraint commits on the EDT); writable files may be modified.
package standin

import com.intellij.codeInsight.FileModificationService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ReadAndWriteScope
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.ReadResult
import com.intellij.openapi.application.ReadWriteActionSupport
import com.intellij.openapi.application.impl.WriteActionPresenceService
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap

/**
 * Read actions run at once under the read lock and are never cancelled or restarted by a write
 * action, unlike the platform's non-blocking read actions. The blocking and undispatched flags are
 * ignored.
 */
internal class StandinReadWriteActionSupport : ReadWriteActionSupport {
    /**
     * Smart mode always counts as reached, so nothing waits for indexing.
     */
    override fun smartModeConstraint(project: Project) = constraint({ true }) {}

    override fun committedDocumentsConstraint(project: Project) =
        constraint({ !PsiDocumentManager.getInstance(project).hasUncommitedDocuments() }) {
            withContext(Dispatchers.EDT) { PsiDocumentManager.getInstance(project).commitAllDocuments() }
        }

    override suspend fun <X> executeReadAction(constraints: List<ReadConstraint>, blocking: Boolean, undispatched: Boolean, action: () -> X): X {
        for (c in constraints) if (!c.isSatisfied()) c.awaitConstraint()
        return ApplicationManager.getApplication().runReadAction(Computable(action))
    }

    override fun <X, E : Throwable> computeCancellable(action: ThrowableComputable<X, E>): X = action.compute()

    override suspend fun <X> executeReadAndWriteAction(
        constraints: Array<out ReadConstraint>, runWriteActionOnEdt: Boolean, action: ReadAndWriteScope.() -> ReadResult<X>,
    ): X = throw UnsupportedOperationException("readAndWriteAction is not part of the stand-in IDE")

    private fun constraint(satisfied: () -> Boolean, await: suspend () -> Unit) = object : ReadConstraint {
        override fun isSatisfied() = satisfied()
        override suspend fun awaitConstraint() = await()
    }
}

/** Which write-action classes (e.g. external PSI changes) are running. */
internal class StandinWriteActionPresenceService : WriteActionPresenceService {
    private val running = ConcurrentHashMap<Class<*>, Int>()
    override fun addWriteActionClass(clazz: Class<*>) = running.merge(clazz, 1, Int::plus) == 1
    override fun removeWriteActionClass(clazz: Class<*>) {
        running.computeIfPresent(clazz) { _, n -> (n - 1).takeIf { it > 0 } }
    }
    override fun hasWriteAction(clazz: Class<*>) = running.containsKey(clazz)
}

/** Write commands may modify a file when it is writable (no VCS checkout). */
internal class StandinFileModificationService : FileModificationService() {
    override fun preparePsiElementsForWrite(elements: Collection<PsiElement>) = elements.all { prepareFileForWrite(it.containingFile) }
    override fun prepareFileForWrite(file: PsiFile?) = file?.virtualFile?.isWritable != false
    /**
     * A read-only file is refused as it is; the platform would first ask to make it writable.
     */
    override fun prepareVirtualFilesForWrite(project: Project, files: Collection<VirtualFile>) = files.all { it.isWritable }
}
