// Stand-in IDE: the writable "file" file system on the real disk, with VFS events on the message bus.
package standin

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.io.FileAttributes
import com.intellij.openapi.util.io.FileSystemUtil
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.*
import com.intellij.openapi.vfs.impl.VirtualFileManagerImpl
import com.intellij.openapi.vfs.newvfs.NewVirtualFile
import com.intellij.openapi.vfs.newvfs.events.*
import com.intellij.util.LocalTimeCounter
import com.intellij.util.messages.MessageBus
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

internal class StandinLocalFileSystem : LocalFileSystem() {
    private val roots = ConcurrentHashMap<Path, LocalFile>()
    val ids = AtomicInteger()

    fun find(path: Path): LocalFile? {
        val p = path.toAbsolutePath().normalize()
        var f: LocalFile = roots.getOrPut(p.root) { LocalFile(this, p.root.toString(), null) }
        for (name in p) f = f.findChild(name.toString()) ?: return null
        return f
    }

    override fun getProtocol() = PROTOCOL
    override fun findFileByPath(path: String) = Path.of(FileUtil.toSystemDependentName(path)).takeIf { it.isAbsolute }?.let(::find)
    /**
     * This may create file instances as it walks the disk, whereas the platform's method returns
     * only files already loaded.
     */
    override fun findFileByPathIfCached(path: String) = findFileByPath(path)
    override fun refreshAndFindFileByPath(path: String): VirtualFile? {
        val p = Path.of(FileUtil.toSystemDependentName(path)).takeIf { it.isAbsolute } ?: return null
        p.parent?.let(::find)?.let { refreshNow(it, false) }
        return find(p)?.takeIf { it.isValid }
    }
    override fun extractRootPath(normalizedPath: String) = Path.of(normalizedPath).root?.toString()?.let(FileUtil::toSystemIndependentName) ?: ""
    override fun getRank() = 1
    override fun refresh(asynchronous: Boolean) = refreshFiles(roots.values.toList(), asynchronous, true, null)
    override fun refreshIoFiles(files: Iterable<File>, async: Boolean, recursive: Boolean, onFinish: Runnable?) =
        refreshFiles(files.mapNotNull { find(it.toPath()) }, async, recursive, onFinish)
    override fun refreshNioFiles(files: Iterable<Path>, async: Boolean, recursive: Boolean, onFinish: Runnable?) =
        refreshFiles(files.mapNotNull(::find), async, recursive, onFinish)
    override fun refreshFiles(files: Iterable<VirtualFile>, async: Boolean, recursive: Boolean, onFinish: Runnable?) {
        val list = files.toList()
        val run = Runnable {
            list.forEach { if (it is LocalFile && it.isValid) refreshNow(it, recursive) }
            onFinish?.run()
        }
        if (async) Ide.later(run) else run.run()
    }
    /**
     * Nothing is watched: changes made on disk are seen only when a refresh runs, not reported by
     * a file watcher as on the platform.
     */
    override fun replaceWatchedRoots(current: Collection<WatchRequest>, recursive: Collection<String>?, flat: Collection<String>?) = emptySet<WatchRequest>()
    /**
     * The handler is dropped, so no LocalFileOperationsHandler is consulted before a create,
     * delete, move, rename or copy, as it is on the platform.
     */
    override fun registerAuxiliaryFileOperationsHandler(handler: LocalFileOperationsHandler) {}
    override fun unregisterAuxiliaryFileOperationsHandler(handler: LocalFileOperationsHandler) {}

    /** Refreshes [file] as the platform does: its events on the EDT in a write action, the caller waiting for them. */
    fun refreshNow(file: LocalFile, recursive: Boolean) = Ide.onEdt { ApplicationManager.getApplication().runWriteAction { update(file, recursive) } }

    /** Compares [file] (and its known children) with the disk and fires the differences. */
    fun update(file: LocalFile, recursive: Boolean) {
        if (!Files.exists(file.nio)) return fire(listOf(VFileDeleteEvent(null, file))) { file.parent?.forget(file) }
        if (file.known != null && !file.isDirectory) {
            val (time, length) = file.known!!
            if (time != timeOf(file.nio) || length != Files.size(file.nio)) {
                val stamp = LocalTimeCounter.currentTime()
                fire(listOf(VFileContentChangeEvent(null, file, file.modificationStamp, stamp))) { file.written(stamp) }
            }
        }
        val cached = file.cached.values.toList()
        if (file.listed) {
            val created = file.list().filter { !file.cached.containsKey(it) }
            if (created.isNotEmpty()) fire(created.map { VFileCreateEvent(null, file, it, Files.isDirectory(file.nio.resolve(it)), null, null, null) }) {}
        }
        for (c in cached) if (recursive || !c.isDirectory) update(c, recursive)
    }

    fun fire(events: List<VFileEvent>, action: () -> Unit) {
        val bus = ApplicationManager.getApplication().messageBus
        bus.syncPublisher(VirtualFileManager.VFS_CHANGES).before(events)
        action()
        bus.syncPublisher(VirtualFileManager.VFS_CHANGES).after(events)
    }

    override fun exists(file: VirtualFile) = Files.exists(file.nio)
    override fun getNioPath(file: VirtualFile): Path? = (file as? LocalFile)?.nio
    override fun list(file: VirtualFile) = (file as LocalFile).list().toTypedArray()
    override fun isDirectory(file: VirtualFile) = Files.isDirectory(file.nio)
    override fun getTimeStamp(file: VirtualFile) = if (Files.exists(file.nio)) timeOf(file.nio) else 0
    override fun setTimeStamp(file: VirtualFile, timeStamp: Long) {
        Files.setLastModifiedTime(file.nio, FileTime.fromMillis(timeStamp))
    }
    override fun isWritable(file: VirtualFile) =
        try { PosixFilePermission.OWNER_WRITE in Files.getPosixFilePermissions(file.nio) } catch (e: UnsupportedOperationException) { Files.isWritable(file.nio) }
    override fun setWritable(file: VirtualFile, writable: Boolean) {
        val old = isWritable(file)
        if (old != writable) fire(listOf(VFilePropertyChangeEvent(null, file, VirtualFile.PROP_WRITABLE, old, writable))) {
            file.nio.toFile().setWritable(writable, false)
            if (writable) file.nio.toFile().setWritable(true)
        }
    }
    override fun isSymLink(file: VirtualFile) = Files.isSymbolicLink(file.nio)
    override fun getAttributes(file: VirtualFile): FileAttributes? = FileSystemUtil.getAttributes(file.nio.toString())
    override fun contentsToByteArray(file: VirtualFile): ByteArray = Files.readAllBytes(file.nio)
    override fun getInputStream(file: VirtualFile) = Files.newInputStream(file.nio)
    override fun getLength(file: VirtualFile) = if (Files.isRegularFile(file.nio)) Files.size(file.nio) else 0
    override fun getOutputStream(file: VirtualFile, requestor: Any?, modStamp: Long, timeStamp: Long) = object : ByteArrayOutputStream() {
        override fun close() {
            val f = file as LocalFile
            val stamp = if (modStamp >= 0) modStamp else LocalTimeCounter.currentTime()
            fire(listOf(VFileContentChangeEvent(requestor, f, f.modificationStamp, stamp))) {
                Files.write(f.nio, toByteArray())
                if (timeStamp > 0) setTimeStamp(f, timeStamp)
                f.written(stamp)
            }
        }
    }

    override fun createChildDirectory(requestor: Any?, parent: VirtualFile, name: String) = create(requestor, parent, name, true)
    override fun createChildFile(requestor: Any?, parent: VirtualFile, name: String) = create(requestor, parent, name, false)
    private fun create(requestor: Any?, parent: VirtualFile, name: String, dir: Boolean): VirtualFile {
        val p = parent.nio.resolve(name)
        if (Files.exists(p)) throw IOException("$p already exists")
        fire(listOf(VFileCreateEvent(requestor, parent, name, dir, null, null, null))) { if (dir) Files.createDirectory(p) else Files.createFile(p) }
        return parent.findChild(name) ?: throw IOException("cannot create $p")
    }
    override fun copyFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile, copyName: String): VirtualFile {
        fire(listOf(VFileCopyEvent(requestor, file, newParent, copyName))) { FileUtil.copyFileOrDir(file.nio.toFile(), newParent.nio.resolve(copyName).toFile()) }
        return newParent.findChild(copyName) ?: throw IOException("cannot copy $file")
    }
    override fun deleteFile(requestor: Any?, file: VirtualFile) = fire(listOf(VFileDeleteEvent(requestor, file))) {
        if (!FileUtil.delete(file.nio.toFile())) throw IOException("cannot delete $file")
        (file as LocalFile).parent?.forget(file)
    }
    override fun moveFile(requestor: Any?, file: VirtualFile, newParent: VirtualFile) = fire(listOf(VFileMoveEvent(requestor, file, newParent))) {
        Files.move(file.nio, newParent.nio.resolve(file.name))
        (file as LocalFile).reattach(newParent as LocalFile, file.name)
    }
    override fun renameFile(requestor: Any?, file: VirtualFile, newName: String) =
        fire(listOf(VFilePropertyChangeEvent(requestor, file, VirtualFile.PROP_NAME, file.name, newName))) {
            Files.move(file.nio, file.nio.resolveSibling(newName))
            (file as LocalFile).reattach(file.parent, newName)
        }

    private val VirtualFile.nio get() = (this as LocalFile).nio
    private fun timeOf(p: Path) = Files.getLastModifiedTime(p).toMillis()
}

/** The VirtualFileManager, with the name table VFS events use. */
internal class StandinVirtualFileManager(systems: List<VirtualFileSystem>, bus: MessageBus) : VirtualFileManagerImpl(systems, bus) {
    private val names = CopyOnWriteArrayList<String>()
    private val ids = ConcurrentHashMap<String, Int>()
    override fun storeName(name: String) = synchronized(names) { ids.getOrPut(name) { names += name; names.size - 1 } }
    override fun getVFileName(nameId: Int): CharSequence = names[nameId]
}

/** A file or directory of the disk; one instance per path while it exists. */
internal class LocalFile(private val fs: StandinLocalFileSystem, private var name: String, private var parentDir: LocalFile?) : NewVirtualFile() {
    private val id = fs.ids.incrementAndGet()
    @Volatile private var valid = true
    @Volatile private var stamp = LocalTimeCounter.currentTime()
    /** Disk time stamp and length when last read or written; null while the content is unknown. */
    @Volatile var known: Pair<Long, Long>? = if (Files.isRegularFile(nio)) Files.getLastModifiedTime(nio).toMillis() to Files.size(nio) else null
    @Volatile var listed = false
    val cached = ConcurrentHashMap<String, LocalFile>()

    val nio: Path get() = parentDir?.nio?.resolve(name) ?: Path.of(name)

    fun list(): List<String> = Files.list(nio).use { s -> s.map { it.fileName.toString() }.sorted().toList() }
    fun written(newStamp: Long) {
        stamp = newStamp
        known = Files.getLastModifiedTime(nio).toMillis() to Files.size(nio)
    }
    fun forget(child: LocalFile) {
        cached.remove(child.name)
        child.invalidate()
    }
    private fun invalidate() {
        valid = false
        cached.values.forEach(LocalFile::invalidate)
    }
    fun reattach(parent: LocalFile?, newName: String) {
        parentDir?.cached?.remove(name)
        name = newName
        parentDir = parent
        parent?.cached?.put(newName, this)
    }

    override fun getName() = if (parentDir == null) FileUtil.toSystemIndependentName(name) else name
    override fun getNameSequence(): CharSequence = getName()
    override fun getFileSystem() = fs
    override fun getPath(): String = FileUtil.toSystemIndependentName(nio.toString())
    override fun isWritable() = fs.isWritable(this)
    override fun setWritable(writable: Boolean) = fs.setWritable(this, writable)
    override fun isDirectory() = Files.isDirectory(nio)
    override fun isValid() = valid
    override fun getParent() = parentDir
    /**
     * A symbolic link is its own canonical file here, while on the platform the canonical file of
     * a link is its target.
     */
    override fun getCanonicalFile() = this
    override fun getId() = id
    override fun getModificationStamp() = stamp
    override fun getTimeStamp() = fs.getTimeStamp(this)
    override fun setTimeStamp(time: Long) = fs.setTimeStamp(this, time)
    override fun getLength() = fs.getLength(this)
    override fun contentsToByteArray(): ByteArray = Files.readAllBytes(nio)
    override fun getInputStream() = fs.getInputStream(this)
    override fun getOutputStream(requestor: Any?, modStamp: Long, timeStamp: Long) = fs.getOutputStream(this, requestor, modStamp, timeStamp)
    override fun refresh(asynchronous: Boolean, recursive: Boolean, postRunnable: Runnable?) = fs.refreshFiles(listOf(this), asynchronous, recursive, postRunnable)

    override fun findChild(name: String): LocalFile? {
        cached[name]?.let { return it }
        if (!valid || name.isEmpty() || name == "." || name == ".." || !Files.exists(nio.resolve(name))) return null
        return cached.computeIfAbsent(name) { LocalFile(fs, it, this) }
    }
    override fun refreshAndFindChild(name: String): LocalFile? {
        fs.refreshNow(this, false)
        return findChild(name)
    }
    override fun findChildIfCached(name: String) = cached[name]
    override fun getChildren(): Array<VirtualFile> {
        if (!isDirectory) return EMPTY_ARRAY
        listed = true
        return list().mapNotNull(::findChild).toTypedArray()
    }
    override fun getCachedChildren(): Collection<VirtualFile> = cached.values
    override fun iterInDbChildren(): Iterable<VirtualFile> = cached.values
    /**
     * Dirty marks are ignored and isDirty is always false, so a refresh compares the refreshed
     * file and its loaded children with the disk whatever was marked, unlike the platform, where
     * dirty marks decide what gets rescanned.
     */
    override fun markDirty() {}
    override fun markDirtyRecursively() {}
    override fun isDirty() = false
    override fun isOffline() = false
    override fun setOffline(offline: Boolean) {}
    override fun markClean() {}
}
