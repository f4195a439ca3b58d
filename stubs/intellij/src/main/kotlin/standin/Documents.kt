// Stand-in IDE: keeps one document per file in step with the disk and the PSI (file document manager, document commits, VFS-to-PSI updates).
package standin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.impl.FileDocumentManagerBase
import com.intellij.openapi.fileEditor.impl.LoadTextUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.*
import com.intellij.pom.PomModel
import com.intellij.pom.core.impl.PomModelImpl
import com.intellij.psi.*
import com.intellij.psi.impl.*
import com.intellij.psi.impl.file.impl.FileManagerImpl
import com.intellij.psi.impl.source.tree.FileElement
import com.intellij.psi.util.PsiModificationTracker
import java.util.concurrent.ConcurrentHashMap
import java.util.function.Predicate

internal class StandinFileDocumentManager : FileDocumentManagerBase() {
    private val unsaved: MutableSet<Document> = ConcurrentHashMap.newKeySet()
    private var reloading: Document? = null
    private val tracker = object : DocumentListener {
        override fun documentChanged(event: DocumentEvent) {
            if (event.document !== reloading) unsaved += event.document
        }
    }

    init {
        ApplicationManager.getApplication().messageBus.connect().subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: List<VFileEvent>) {
                for (e in events) {
                    val doc = e.file?.let(::getCachedDocument) ?: continue
                    // A document with unsaved changes keeps them when its file changes on disk,
                    // whereas the platform's manager asks whether to reload it.
                    if (e is VFileContentChangeEvent && e.requestor !== this@StandinFileDocumentManager && doc !in unsaved) reloadFromDisk(doc, null)
                    if (e is VFilePropertyChangeEvent && e.propertyName == VirtualFile.PROP_WRITABLE) (doc as DocumentEx).setReadOnly(e.newValue != true)
                }
            }
        })
    }

    override fun createDocument(text: CharSequence, file: VirtualFile): DocumentEx = DocumentImpl(text, false, true).apply { addDocumentListener(DocumentEvents) }
    /**
     * No fileContentLoaded notification reaches FileDocumentManagerListener subscribers here,
     * unlike in the platform's manager.
     */
    override fun fileContentLoaded(file: VirtualFile, document: Document) {}
    override fun getDocumentListener(): DocumentListener = tracker

    override fun saveAllDocuments() = saveDocuments { true }
    override fun saveDocuments(filter: Predicate<in Document>) = unsaved.filter(filter::test).forEach(::saveDocument)
    override fun saveDocumentAsIs(document: Document) = saveDocument(document)
    override fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        if (document !in unsaved || !file.isValid) return
        // The text is written without the platform's beforeDocumentSaving notification to
        // FileDocumentManagerListener subscribers.
        ApplicationManager.getApplication().runWriteAction {
            LoadTextUtil.write(null, file, this, document.text, document.modificationStamp)
        }
        unsaved -= document
    }
    override fun getUnsavedDocuments() = unsaved.toTypedArray()
    override fun isDocumentUnsaved(document: Document) = document in unsaved
    override fun isFileModified(file: VirtualFile) = getCachedDocument(file)?.let { it in unsaved } ?: false
    override fun reloadFromDisk(document: Document, project: Project?) {
        val file = getFile(document) ?: return
        ApplicationManager.getApplication().runWriteAction {
            val doc = document as DocumentEx
            val readOnly = !doc.isWritable
            reloading = doc
            try {
                doc.setReadOnly(false)
                doc.setText(LoadTextUtil.loadText(file))
                doc.setModificationStamp(file.modificationStamp)
            } finally {
                reloading = null
                doc.setReadOnly(readOnly)
            }
        }
        unsaved -= document
    }
    override fun reloadFiles(vararg files: VirtualFile) = files.forEach { f -> getCachedDocument(f)?.let { reloadFromDisk(it, null) } }
    /**
     * An unknown separator is always a line feed here, where the platform falls back to the code
     * style setting.
     */
    override fun getLineSeparator(file: VirtualFile?, project: Project?) = file?.detectedLineSeparator ?: "\n"
    override fun requestWriting(document: Document, project: Project?) = document.isWritable
}

/** Passes document changes to the open project's PsiDocumentManager (its event collector first, for the smart pointers) and the editorFactoryDocumentListener extensions (the platform's editor event multicaster does it). */
internal object DocumentEvents : DocumentListener {
    private val ep = ExtensionPointName<DocumentListener>("com.intellij.editorFactoryDocumentListener")
    private fun listeners() = listOfNotNull(Ide.projectOrNull?.takeUnless { it.isDisposed }?.let { PsiDocumentManager.getInstance(it) as PsiDocumentManagerBase })
        .flatMap { listOf(it.PriorityEventCollector(), it) } + ep.extensionList
    override fun beforeDocumentChange(event: DocumentEvent) = listeners().forEach { it.beforeDocumentChange(event) }
    override fun documentChanged(event: DocumentEvent) = listeners().forEach { it.documentChanged(event) }
}

/** Commits a document: reparses its PSI files incrementally and applies the difference. */
internal class StandinDocumentCommitProcessor : DocumentCommitProcessor {
    override fun commitSynchronously(document: Document, project: Project, psiFile: PsiFile) {
        val pom = project.getService(PomModel::class.java) as PomModelImpl
        val text = document.immutableCharSequence
        val tasks = psiFile.viewProvider.allFiles.mapNotNull { f ->
            (f.node as? FileElement)?.let { pom.reparseFile(f, it, text) }?.let { BooleanRunnable { it.run(); true } }
        }
        (PsiDocumentManager.getInstance(project) as PsiDocumentManagerBase).finishCommit(document, tasks, emptyList(), true, "commit")
    }

    /**
     * The commit runs later on the EDT as a full synchronous commit, not reparsed on a background
     * thread as the platform's commit thread does.
     */
    override fun commitAsynchronously(project: Project, manager: PsiDocumentManagerBase, document: Document, reason: Any, modality: ModalityState, providers: List<FileViewProvider>) =
        Ide.later { if (!project.isDisposed) manager.commitDocument(document) }
}

/** Files changed on disk (not through their document), renamed or reparsed get fresh PSI, as the platform's PSI VFS listener does. */
internal class PsiVfsListener(private val project: Project) : BulkFileListener {
    override fun after(events: List<VFileEvent>) {
        val files = (PsiManager.getInstance(project) as PsiManagerEx).fileManager
        // Created, deleted and moved files get no PSI tree events here, though the platform's PSI
        // VFS listener sends them.
        for (e in events) {
            val f = e.file ?: continue
            if (e is VFileContentChangeEvent && FileDocumentManager.getInstance().getCachedDocument(f) == null) files.getCachedPsiFile(f)?.let(files::reloadFromDisk)
            if (e is VFilePropertyChangeEvent && e.propertyName == VirtualFile.PROP_NAME) (files as FileManagerImpl).forceReload(f)
        }
        (PsiModificationTracker.getInstance(project) as PsiModificationTrackerImpl).incCounter()
    }
}
