// Stand-in IDE: boots the application and a project on intellij-core, and runs the EDT, background work and timers.
package standin

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.CoreProjectEnvironment
import com.intellij.mock.MockApplication
import com.intellij.mock.MockFileIndexFacade
import com.intellij.mock.MockProject
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.fileTypes.PlainTextFileType
import com.intellij.openapi.fileTypes.PlainTextLanguage
import com.intellij.openapi.fileTypes.PlainTextParserDefinition
import com.intellij.openapi.project.*
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.impl.MessageBusFactoryImpl
import com.intellij.util.messages.impl.PluginListenerDescriptor
import kotlinx.coroutines.*
import org.jetbrains.kotlin.idea.KotlinFileType
import org.jetbrains.kotlin.parsing.KotlinParserDefinition
import org.picocontainer.PicoContainer
import java.awt.EventQueue
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.*
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

object Ide {
    /** Application.isInternal. */
    @Volatile var internalMode = false

    private val root: Disposable = Disposer.newDisposable("standin")
    private var env: CoreApplicationEnvironment? = null
    private var openProject: StandinProject? = null
    private val pending = AtomicInteger()
    private val timers = ConcurrentHashMap<Any, Long>()
    private val pool = Executors.newCachedThreadPool { Thread(it, "standin-pool").apply { isDaemon = true } }
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "standin-timer").apply { isDaemon = true } }

    /** Runs coroutines on the tracked background pool. */
    val dispatcher: CoroutineDispatcher = object : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = pool.execute(track(block))
    }
    val scope = CoroutineScope(SupervisorJob() + dispatcher)

    internal fun childScope(parent: CoroutineScope) = CoroutineScope(SupervisorJob(parent.coroutineContext.job) + dispatcher)

    val project: Project get() = openProject ?: error("no project is open")
    internal val projectOrNull: Project? get() = openProject

    /** The area descriptors present, then every META-INF/plugin.xml of the classpath. */
    val descriptorFiles: List<URL> by lazy {
        val cl = Ide::class.java.classLoader
        listOf("core", "actions", "ui", "execution", "kotlin", "editor", "misc").mapNotNull { cl.getResource("META-INF/standin/$it.xml") } +
            cl.getResources("META-INF/plugin.xml").toList()
    }

    @Synchronized
    fun boot() {
        if (env != null) return
        val home = Files.createTempDirectory("standin-home")
        for (p in listOf("home", "config", "system")) {
            if (System.getProperty("idea.$p.path") == null) System.setProperty("idea.$p.path", Files.createDirectories(home.resolve(p)).toString())
        }
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
        val e = object : CoreApplicationEnvironment(root, false) {
            override fun createApplication(d: Disposable) = StandinApplication(d)
        }
        env = e
        Registry.markAsLoaded()
        val app = e.application
        val vfm = StandinVirtualFileManager(listOfNotNull(StandinLocalFileSystem(), e.jarFileSystem, e.jrtFileSystem), app.messageBus)
        app.picoContainer.unregisterComponent(VirtualFileManager::class.java.name)
        app.registerService(VirtualFileManager::class.java, vfm)
        app.picoContainer.registerComponentInstance(CoroutineScope::class.java, app.serviceScope())
        e.registerFileType(KotlinFileType.INSTANCE, "kt")
        e.registerFileType(KotlinFileType.INSTANCE, "kts")
        e.registerParserDefinition(KotlinParserDefinition())
        e.registerFileType(PlainTextFileType.INSTANCE, "txt")
        e.registerParserDefinition(PlainTextLanguage.INSTANCE, PlainTextParserDefinition())
        Plugins.registerApplication(e)
    }

    /** Opens [dir] as the project (closing the one open before). */
    @Synchronized
    fun openProject(dir: Path): Project {
        boot()
        openProject?.let { Disposer.dispose(it.disposable) }
        val base = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(Files.createDirectories(dir.toAbsolutePath().normalize()))!!
        val d = Disposer.newDisposable(root, "project")
        val pe = object : CoreProjectEnvironment(d, env!!) {
            override fun createProject(parent: PicoContainer, parentDisposable: Disposable) = StandinProject(parent, parentDisposable, base)

            // the project's content is its folder: scratches and the IDE's own folders are outside it
            override fun createFileIndexFacade() = object : MockFileIndexFacade(project) {
                override fun isInContent(file: VirtualFile) = VfsUtilCore.isAncestor(base, file, false)
                override fun isInSource(file: VirtualFile) = isInContent(file)
                override fun isInSourceContent(file: VirtualFile) = isInContent(file)
            }
        }
        val p = pe.project as StandinProject
        openProject = p
        Plugins.registerProject(p)
        return p
    }

    /**
     * Notices changes made on disk outside the IDE (the platform's file watcher), then waits until the EDT queue,
     * the background work, the coroutines of the application and timers due within a second are done.
     */
    fun waitForIdle() {
        check(!EventQueue.isDispatchThread()) { "waitForIdle on the EDT" }
        onEdt { LocalFileSystem.getInstance().refresh(false) }
        val end = System.currentTimeMillis() + 60_000
        var quiet = 0
        while (quiet < 3) {
            EventQueue.invokeAndWait {}
            val soon = System.currentTimeMillis() + 1000
            if (pending.get() == 0 && timers.values.none { it <= soon } && !running(scope.coroutineContext.job)) quiet++ else { quiet = 0; Thread.sleep(5) }
            check(System.currentTimeMillis() < end) { "the IDE is still busy after 60000 ms" }
        }
    }

    /** Whether a coroutine (not a scope's own job) under [job] is still active. */
    private fun running(job: Job): Boolean = job.children.any { (it !is CompletableJob && it.isActive) || running(it) }

    /** Runs [block] on the EDT and returns its result. */
    fun <T> onEdt(block: () -> T): T {
        if (EventQueue.isDispatchThread()) return block()
        val task = FutureTask(Callable(block))
        EventQueue.invokeLater(task)
        try {
            return task.get()
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    fun background(task: () -> Unit) {
        submit(task)
    }

    internal fun <T> submit(task: Callable<T>): Future<T> = FutureTask(task).also { pool.execute(track(it)) }

    internal fun later(task: Runnable) = EventQueue.invokeLater(track(task))

    /** Runs [task] after [delayMillis] on the EDT or the pool; the returned runnable cancels it. */
    @JvmStatic
    fun schedule(delayMillis: Long, onEdt: Boolean, task: Runnable): Runnable {
        val key = Any()
        timers[key] = System.currentTimeMillis() + delayMillis
        val f = timer.schedule({
            if (timers.containsKey(key)) if (onEdt) later(task) else pool.execute(track(task))
            timers.remove(key)
        }, delayMillis, TimeUnit.MILLISECONDS)
        return Runnable { if (timers.remove(key) != null) f.cancel(false) }
    }

    private fun track(task: Runnable): Runnable {
        pending.incrementAndGet()
        return Runnable {
            try {
                task.run()
            } catch (e: Throwable) {
                if (e !is CancellationException) e.printStackTrace()
            } finally {
                pending.decrementAndGet()
            }
        }
    }
}

internal class StandinApplication(d: Disposable) : MockApplication(d) {
    override fun isInternal() = Ide.internalMode
    override fun isUnitTestMode() = false
    override fun isCommandLine() = false
    override fun isDispatchThread() = EventQueue.isDispatchThread()
    override fun getCoroutineScope() = Ide.scope
    override fun invokeLater(r: Runnable) = Ide.later(r)
    /**
     * The modality state is ignored here and in every overload below that takes one, so no
     * runnable waits for a modal dialog to close, as it would on the platform.
     */
    override fun invokeLater(r: Runnable, state: ModalityState) = Ide.later(r)
    override fun invokeLater(r: Runnable, expired: Condition<*>) = later(r, expired)
    override fun invokeLater(r: Runnable, state: ModalityState, expired: Condition<*>) = later(r, expired)
    override fun dispatchCoroutineOnEDT(r: Runnable, state: ModalityState) = Ide.later(r)
    override fun invokeAndWait(r: Runnable) = Ide.onEdt { r.run() }
    override fun invokeAndWait(r: Runnable, state: ModalityState) = Ide.onEdt { r.run() }
    override fun executeOnPooledThread(r: Runnable): Future<*> = Ide.submit { r.run() }
    override fun <T> executeOnPooledThread(c: Callable<T>): Future<T> = Ide.submit(c)
    override fun <T> instantiateClass(aClass: Class<T>, pluginId: PluginId): T = Plugins.create(aClass, this)
    override fun createListener(descriptor: PluginListenerDescriptor): Any = Plugins.create(loadClass<Any>(descriptor.descriptor.listenerClassName, descriptor.pluginDescriptor), this)

    @Suppress("UNCHECKED_CAST")
    private fun later(r: Runnable, expired: Condition<*>) = Ide.later { if (!(expired as Condition<Any?>).value(null)) r.run() }
}

internal class StandinProject(parent: PicoContainer, val disposable: Disposable, private val base: VirtualFile) : MockProject(parent, disposable) {
    private val scope = Ide.childScope(Ide.scope)
    private val bus: MessageBus? = MessageBusFactoryImpl().createMessageBus(this, ApplicationManager.getApplication().messageBus)

    /** A child of the application's bus, so that application topics (VFS changes) reach project listeners. */
    override fun getMessageBus() = bus ?: super.getMessageBus()
    override fun dispose() {
        bus?.dispose()
        super.dispose()
    }

    override fun getBaseDir() = base
    override fun getBasePath(): String = base.path
    override fun getName(): String = base.name
    /**
     * The hash is the folder name alone, so two project folders with the same name share it, while
     * the platform also hashes the path.
     */
    override fun getLocationHash() = name
    override fun getCoroutineScope() = scope
    override fun <T> instantiateClass(aClass: Class<T>, pluginId: PluginId): T = Plugins.create(aClass, this)
    override fun createListener(descriptor: PluginListenerDescriptor): Any = Plugins.create(loadClass<Any>(descriptor.descriptor.listenerClassName, descriptor.pluginDescriptor), this)

    override fun <T> getService(serviceClass: Class<T>): T? {
        super.getService(serviceClass)?.let { return it }
        if (!serviceClass.isAnnotationPresent(Service::class.java)) return null
        synchronized(this) {
            if (picoContainer.getComponentAdapter(serviceClass.name) == null) picoContainer.registerComponent(ServiceAdapter(serviceClass.name, serviceClass.name, this))
        }
        return super.getService(serviceClass)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = when (val a = picoContainer.getComponentAdapter(serviceClass.name)) {
        null -> null
        is ServiceAdapter -> a.instance as T?
        else -> a.componentInstance as T
    }
}

/** A scope for one service of this application or project. */
internal fun ComponentManager.serviceScope() = Ide.childScope((this as? StandinProject)?.getCoroutineScope() ?: Ide.scope)

/** The open project, for the platform code that asks the ProjectManager. */
internal class StandinProjectManager : ProjectManager() {
    override fun getOpenProjects() = listOfNotNull(Ide.projectOrNull).toTypedArray()
    // The default project is the open project, and the call fails when none is open, whereas the
    // platform keeps a separate default project.
    override fun getDefaultProject() = Ide.project
    override fun loadAndOpenProject(filePath: String) = Ide.openProject(Path.of(filePath))
    // Closing is refused here: these return false and leave the project open, where the platform
    // closes it.
    override fun closeAndDispose(project: Project) = false
    override fun closeProject(project: Project) = false
    override fun reloadProject(project: Project) {}
    override fun createProject(name: String?, path: String) = Ide.openProject(Path.of(path))
    // Listeners are dropped, so projectClosing and the other ProjectManagerListener callbacks
    // never reach them.
    override fun addProjectManagerListener(listener: ProjectManagerListener) {}
    override fun addProjectManagerListener(listener: VetoableProjectManagerListener) {}
    override fun removeProjectManagerListener(listener: ProjectManagerListener) {}
    override fun removeProjectManagerListener(listener: VetoableProjectManagerListener) {}
    override fun addProjectManagerListener(project: Project, listener: ProjectManagerListener) {}
    override fun removeProjectManagerListener(project: Project, listener: ProjectManagerListener) {}
}

/** One project is open at a time: every file belongs to it. */
internal class StandinProjectLocator : ProjectLocator() {
    /**
     * Any file, even one outside the project folder, gives the open project here, while the
     * platform gives null for a file in no open project.
     */
    override fun guessProjectForFile(file: VirtualFile) = Ide.projectOrNull
    override fun getProjectsForFile(file: VirtualFile) = listOfNotNull(Ide.projectOrNull)
}
