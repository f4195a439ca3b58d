// Stand-in IDE: application and project library tables; a modifiable model's changes apply at its commit.
package standin.kotlin

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.OrderRootType
import com.intellij.openapi.roots.ProjectModelExternalSource
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.roots.libraries.LibraryTable
import com.intellij.openapi.roots.libraries.LibraryTablesRegistrar
import com.intellij.openapi.roots.libraries.PersistentLibraryKind
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.jdom.Element

class LibraryTablesRegistrarImpl : LibraryTablesRegistrar() {
    private val application = StandinLibraryTable(APPLICATION_LEVEL)
    override fun getLibraryTable() = application
    private val projects = ConcurrentHashMap<Project, LibraryTable>()
    override fun getLibraryTable(project: Project) = projects.getOrPut(project) { StandinLibraryTable(PROJECT_LEVEL) }
    override fun getLibraryTableByLevel(level: String?, project: Project) =
        if (level == PROJECT_LEVEL) getLibraryTable(project) else if (level == APPLICATION_LEVEL) application else null
    override fun getCustomLibraryTableByLevel(level: String?): LibraryTable? = null
    override fun getCustomLibraryTables() = emptyList<LibraryTable>()
}

class StandinLibraryTable(private val level: String, private val table: StandinLibraryTable? = null) : LibraryTable, LibraryTable.ModifiableModel {
    private val libraries: CopyOnWriteArrayList<Library> = CopyOnWriteArrayList(table?.libraries.orEmpty())
    override fun getLibraries() = libraries.toTypedArray()
    override fun createLibrary() = createLibrary(null)
    override fun createLibrary(name: String?): Library = StandinLibrary(name, table ?: this).also { libraries += it }
    override fun createLibrary(name: String?, kind: PersistentLibraryKind<*>?) = createLibrary(name)
    override fun createLibrary(name: String?, kind: PersistentLibraryKind<*>?, source: ProjectModelExternalSource?) = createLibrary(name)
    override fun removeLibrary(library: Library) { libraries -= library }
    override fun getLibraryIterator() = libraries.iterator()
    override fun getLibraryByName(name: String) = libraries.firstOrNull { it.name == name }
    override fun getTableLevel() = level
    override fun getPresentation() = throw UnsupportedOperationException()
    override fun getModifiableModel(): LibraryTable.ModifiableModel = StandinLibraryTable(level, this)
    /**
     * Listeners are dropped, so adding or removing libraries notifies no one, unlike IntelliJ,
     * whose library tables fire listener events.
     */
    override fun addListener(listener: LibraryTable.Listener) {}
    override fun addListener(listener: LibraryTable.Listener, parentDisposable: Disposable) {}
    override fun removeListener(listener: LibraryTable.Listener) {}
    override fun commit() {
        table?.libraries?.apply { clear(); addAll(libraries) }
    }
    override fun isChanged() = table != null && table.libraries != libraries
    override fun dispose() {}
}

class StandinLibrary(private var name: String?, private val table: LibraryTable, private val library: StandinLibrary? = null) : Library, Library.ModifiableModel {
    private val roots = HashMap<OrderRootType, CopyOnWriteArrayList<String>>()
    init {
        library?.roots?.forEach { (type, committed) -> urls(type).addAll(committed) }
    }
    private fun urls(type: OrderRootType) = synchronized(roots) { roots.getOrPut(type, ::CopyOnWriteArrayList) }
    override fun getName() = name
    override fun setName(name: String) { this.name = name }
    override fun getPresentableName() = name ?: "Unnamed"
    override fun getUrls(type: OrderRootType) = urls(type).toTypedArray()
    override fun getFiles(type: OrderRootType) = urls(type).mapNotNull { VirtualFileManager.getInstance().findFileByUrl(it) }.toTypedArray()
    override fun addRoot(url: String, type: OrderRootType) { urls(type) += url }
    override fun addRoot(file: VirtualFile, type: OrderRootType) = addRoot(file.url, type)
    override fun removeRoot(url: String, type: OrderRootType) = urls(type).remove(url)
    /**
     * The recursive flag is ignored, the directory is stored as an ordinary root, and
     * isJarDirectory always gives false, whereas IntelliJ records jar directories so that the jars
     * inside them count as roots.
     */
    override fun addJarDirectory(url: String, recursive: Boolean) = addRoot(url, OrderRootType.CLASSES)
    override fun addJarDirectory(url: String, recursive: Boolean, type: OrderRootType) = addRoot(url, type)
    override fun addJarDirectory(file: VirtualFile, recursive: Boolean) = addRoot(file, OrderRootType.CLASSES)
    override fun addJarDirectory(file: VirtualFile, recursive: Boolean, type: OrderRootType) = addRoot(file, type)
    /**
     * Root order can't change in this stub, whereas IntelliJ moves the root one place.
     */
    override fun moveRootUp(url: String, type: OrderRootType) {}
    override fun moveRootDown(url: String, type: OrderRootType) {}
    override fun isJarDirectory(url: String) = false
    override fun isJarDirectory(url: String, type: OrderRootType) = false
    override fun isValid(url: String, type: OrderRootType) = VirtualFileManager.getInstance().findFileByUrl(url) != null
    override fun getModifiableModel(): Library.ModifiableModel = StandinLibrary(name, table, this)
    override fun getTable() = table
    override fun getRootProvider() = throw UnsupportedOperationException()
    override fun hasSameContent(library: Library) = library === this
    override fun getExternalSource(): ProjectModelExternalSource? = null
    /**
     * Nothing is read or written, so library state is never persisted, unlike IntelliJ's
     * serialisation of libraries.
     */
    override fun readExternal(element: Element) {}
    override fun writeExternal(element: Element) {}
    override fun commit() {
        library?.name = name
        library?.roots?.let { synchronized(it) { it.clear(); it.putAll(roots) } }
    }
    override fun isChanged() = library != null && (library.name != name || library.roots != roots)
    override fun dispose() {}
}
