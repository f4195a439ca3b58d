// Stand-in IDE: the FileEditorManager (text editors of open files), the EditorFactory, and navigation to files and PSI.
package standin.actions

import com.intellij.ide.util.PsiNavigationSupport
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.FileNavigator
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.EditorComposite
import com.intellij.openapi.fileEditor.impl.EditorWindow
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.MutableStateFlow
import standin.Ui
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream
import javax.swing.JComponent

class EditorFactoryImpl : EditorFactory() {
    private val editors = CopyOnWriteArrayList<Editor>()

    override fun editors(document: Document): Stream<Editor> = editors.filter { it.document == document }.stream()

    /** A console's viewer: its document has no file. */
    override fun createViewer(document: Document, project: Project?): Editor = create(document, project, null, true)

    fun create(document: Document, project: Project?, file: VirtualFile?, viewer: Boolean) = EditorImpl(document, project, file, viewer).also { editors += it }

    override fun releaseEditor(editor: Editor) {
        if (editor is EditorImpl && editors.remove(editor)) editor.release()
    }
}

class TextEditorImpl(override val editor: Editor, override val file: VirtualFile) : UserDataHolderBase(), TextEditor {
    override val component: JComponent get() = editor.component
    override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
}

class FileEditorManagerImpl(private val project: Project) : FileEditorManagerEx() {
    private val opened = CopyOnWriteArrayList<EditorComposite>()
    private var selected: EditorComposite? = null
    private val selectedFlow = MutableStateFlow<FileEditor?>(null)

    /** One window holds every editor; a split opens the file in it and prints it. */
    private val window: EditorWindow = object : EditorWindow() {
        override val allComposites get() = opened.toList()
        // A split here adds no window: the file opens in the one window, its text is printed and
        // the same window is returned, unlike the platform, where a split creates a new editor
        // window.
        override fun split(orientation: Int, forceSplit: Boolean, virtualFile: VirtualFile?, focusNew: Boolean): EditorWindow {
            open(virtualFile!!, focusNew)
            Ui.show("split: ${virtualFile.name}\n${FileDocumentManager.getInstance().getDocument(virtualFile)?.text}")
            return this
        }
    }

    private fun composite(file: VirtualFile) = opened.firstOrNull { it.file == file }

    private val publisher get() = project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER)

    private fun select(c: EditorComposite?) {
        val old = selected
        if (old === c) return
        selected = c
        selectedFlow.value = c?.selectedEditor
        publisher.selectionChanged(FileEditorManagerEvent(this, old?.file, old?.selectedEditor, null, c?.file, c?.selectedEditor, null))
    }

    private fun open(file: VirtualFile, focus: Boolean): EditorComposite? {
        var c = composite(file)
        if (c == null) {
            val document = FileDocumentManager.getInstance().getDocument(file) ?: return null
            val editor = (EditorFactory.getInstance() as EditorFactoryImpl).create(document, project, file, false)
            // Each file gets exactly one text editor here, whereas the platform builds one editor
            // for each file editor provider that accepts the file.
            c = EditorComposite(file, listOf(TextEditorImpl(editor, file)))
            opened += c
            publisher.fileOpened(this, file)
        }
        if (focus || selected == null) select(c)
        return c
    }

    override fun openFile(file: VirtualFile, focusEditor: Boolean): Array<FileEditor> =
        open(file, focusEditor)?.allEditors?.toTypedArray() ?: emptyArray()

    override fun openFile(file: VirtualFile) = openFile(file, false).toList()

    override fun openFile(file: VirtualFile, window: EditorWindow) = open(file, true)

    override fun openTextEditor(descriptor: OpenFileDescriptor, focusEditor: Boolean): Editor? {
        val editor = (open(descriptor.file, focusEditor)?.selectedEditor as? TextEditor)?.editor ?: return null
        // Only the descriptor's offset moves the caret, so a descriptor given by line and column
        // leaves the caret where it was, unlike the platform, which navigates to that line and
        // column.
        if (descriptor.offset >= 0) editor.caretModel.moveToOffset(descriptor.offset)
        return editor
    }

    override fun openFileEditor(descriptor: FileEditorNavigatable, focusEditor: Boolean): List<FileEditor> {
        openTextEditor(descriptor as OpenFileDescriptor, focusEditor)
        return getEditors(descriptor.file).toList()
    }

    override fun closeFile(file: VirtualFile) {
        val c = composite(file) ?: return
        opened -= c
        if (selected === c) select(opened.lastOrNull())
        c.allEditors.forEach { it.dispose() }
        publisher.fileClosed(this, file)
    }

    override val windows: Array<EditorWindow> get() = arrayOf(window)
    override val currentWindow: EditorWindow get() = window

    override fun getComposite(file: VirtualFile) = composite(file)
    /**
     * Any non-directory counts as openable here, whereas the platform asks its file editor
     * providers.
     */
    override fun canOpenFile(file: VirtualFile) = !file.isDirectory
    override fun getSelectedTextEditor() = (selected?.selectedEditor as? TextEditor)?.editor
    override fun isFileOpen(file: VirtualFile) = composite(file) != null
    override fun getOpenFiles() = opened.map { it.file }.toTypedArray()
    override fun getOpenFilesWithRemotes() = openFiles.toList()
    override fun getCurrentFile() = selected?.file
    override fun getSelectedFiles() = listOfNotNull(selected?.file).toTypedArray()
    override fun getSelectedEditors() = listOfNotNull(selected?.selectedEditor).toTypedArray()
    override fun getSelectedEditorFlow() = selectedFlow
    override fun getSelectedEditor(file: VirtualFile) = composite(file)?.selectedEditor
    override fun getEditors(file: VirtualFile) = composite(file)?.allEditors?.toTypedArray() ?: emptyArray()
    override fun getAllEditors(file: VirtualFile) = getEditors(file)
    override fun getAllEditorList(file: VirtualFile) = getEditors(file).toList()
    override fun getAllEditors() = opened.flatMap { it.allEditors }.toTypedArray()
    /**
     * The four top and bottom component calls do nothing here, while the platform adds or removes
     * the component above or below the editor.
     */
    override fun addTopComponent(editor: FileEditor, component: JComponent) {}
    override fun removeTopComponent(editor: FileEditor, component: JComponent) {}
    override fun addBottomComponent(editor: FileEditor, component: JComponent) {}
    override fun removeBottomComponent(editor: FileEditor, component: JComponent) {}
    override fun getProject() = project
    override fun setSelectedEditor(file: VirtualFile, fileEditorProviderId: String) = select(composite(file) ?: selected)
    /**
     * Runs at once on the calling thread, whereas the platform may defer it until the editor has
     * loaded.
     */
    override fun runWhenLoaded(editor: Editor, runnable: Runnable) = runnable.run()
}

class FileNavigatorImpl : FileNavigator {
    override fun navigate(descriptor: OpenFileDescriptor, requestFocus: Boolean) {
        navigateInEditor(descriptor, requestFocus)
    }

    override fun navigateInEditor(descriptor: OpenFileDescriptor, requestFocus: Boolean) =
        FileEditorManager.getInstance(descriptor.project).openTextEditor(descriptor, requestFocus) != null
}

class PsiNavigationSupportImpl : PsiNavigationSupport() {
    override fun getDescriptor(element: PsiElement): OpenFileDescriptor? {
        val file = (element as? PsiDirectory)?.virtualFile ?: element.containingFile?.originalFile?.virtualFile ?: return null
        return OpenFileDescriptor(element.project, file, if (element is PsiFile || element is PsiDirectory) -1 else element.textOffset)
    }

    override fun createNavigatable(project: Project, vFile: VirtualFile, offset: Int) = OpenFileDescriptor(project, vFile, offset)
    override fun canNavigate(element: PsiElement) = getDescriptor(element) != null
    override fun navigateToDirectory(psiDirectory: PsiDirectory, requestFocus: Boolean) = Ui.show("project view: selects ${psiDirectory.virtualFile.path}")
    override fun openDirectoryInSystemFileManager(file: File) = Ui.show("file manager: opens $file")
}
