// Stand-in IDE: reads the area descriptors and plugin.xml files and registers their services, extension points, extensions, listeners and registry keys.
package standin

import com.intellij.core.CoreApplicationEnvironment
import com.intellij.core.CoreFileTypeRegistry
import com.intellij.ide.plugins.ContainerDescriptor
import com.intellij.ide.plugins.IdeaPluginDescriptorImpl
import com.intellij.ide.plugins.loadAndInitForCoreEnv
import com.intellij.mock.MockComponentManager
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.util.registry.RegistryKeyDescriptor
import com.intellij.util.messages.impl.MessageBusImpl
import com.intellij.util.messages.impl.PluginListenerDescriptor
import kotlinx.coroutines.CoroutineScope
import org.picocontainer.ComponentAdapter
import java.lang.reflect.InvocationTargetException
import java.net.URI
import java.net.URL
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Reads each descriptor file once, on first use, and loads the application or project container of
 * each into a mock component manager. The order is extension points, then services as adapters
 * created on first use, then extensions with their callbacks, then listeners given to the message
 * bus. Every descriptor gets this object's own class loader, unlike the IDE, which gives each
 * plugin its own loader.
 */
internal object Plugins {
    private val loader = Plugins::class.java.classLoader
    val descriptors: List<IdeaPluginDescriptorImpl> by lazy { Ide.descriptorFiles.map(::load) }

    private fun load(url: URL): IdeaPluginDescriptorImpl {
        val s = url.toString()
        val i = s.lastIndexOf("META-INF/")
        val root = Path.of(URI(s.substring(0, i).removePrefix("jar:").removeSuffix("!/")))
        val d = loadAndInitForCoreEnv(root, s.substring(i + 9)) ?: error("cannot read $url")
        d.pluginClassLoader = loader
        return d
    }

    /** The attributes of every `<name>` extension (e.g. com.intellij.registryKey) in all descriptors. */
    private fun elements(name: String) = descriptors.flatMap { d -> d.extensions[name].orEmpty().mapNotNull { it.element?.attributes?.let { a -> a to d } } }

    fun registerApplication(env: CoreApplicationEnvironment) {
        register(env.application) { it.appContainerDescriptor }
        val keys = elements("com.intellij.registryKey").associate { (a, d) ->
            val key = a.getValue("key")
            key to RegistryKeyDescriptor(key, a.getValue("description"), a.getValue("defaultValue"), false, false, d.pluginId.idString)
        }
        Registry.mutateContributedKeys { it + keys }
        for ((a, _) in elements("com.intellij.fileType")) {
            val type = loader.loadClass(a.getValue("implementationClass")).getField(a.getValue("fieldName")).get(null) as FileType
            val extension = a["extensions"]
            // a type without extensions (and its language) is known by name only: no file name maps to it
            @Suppress("UNCHECKED_CAST")
            if (extension != null) env.registerFileType(type, extension)
            else (CoreFileTypeRegistry::class.java.getDeclaredField("myAllFileTypes").apply { isAccessible = true }
                .get(FileTypeRegistry.getInstance()) as MutableList<FileType>) += type
        }
    }

    fun registerProject(project: StandinProject) = register(project) { it.projectContainerDescriptor }

    private fun register(owner: MockComponentManager, container: (IdeaPluginDescriptorImpl) -> ContainerDescriptor) {
        val area = owner.extensionArea
        for (d in descriptors) area.registerExtensionPoints(container(d).extensionPoints, d)
        for (d in descriptors) for (s in container(d).services) {
            val impl = s.serviceImplementation ?: continue
            val key = s.serviceInterface ?: impl
            owner.picoContainer.unregisterComponent(key)
            owner.picoContainer.registerComponent(ServiceAdapter(key, impl, owner))
        }
        val callbacks = mutableListOf<Runnable>()
        for (d in descriptors) d.registerExtensions(area.nameToPointMap, callbacks)
        callbacks.forEach(Runnable::run)
        val listeners = ConcurrentHashMap<String, MutableList<PluginListenerDescriptor>>()
        for (d in descriptors) for (l in container(d).listeners) listeners.getOrPut(l.topicClassName) { mutableListOf() } += PluginListenerDescriptor(l, d)
        (owner.messageBus as MessageBusImpl).setLazyListeners(listeners)
    }

    /** Creates [cls] through its fullest constructor taking the owner (Project, Application) and/or a CoroutineScope. */
    fun <T> create(cls: Class<T>, owner: ComponentManager): T {
        // A class with no constructor whose parameters are all the owner or a CoroutineScope
        // cannot be created here, and this fails.
        val ctor = cls.declaredConstructors.filter { c -> c.parameterTypes.all { it == CoroutineScope::class.java || it.isInstance(owner) } }
            .maxByOrNull { it.parameterCount } ?: error("$cls has no constructor to inject")
        ctor.isAccessible = true
        val args = ctor.parameterTypes.map { if (it == CoroutineScope::class.java) owner.serviceScope() else owner }
        try {
            return cls.cast(ctor.newInstance(*args.toTypedArray()))
        } catch (e: InvocationTargetException) {
            throw e.cause ?: e
        }
    }
}

/** A service created on first use. */
internal class ServiceAdapter(private val key: String, private val impl: String, private val owner: ComponentManager) : ComponentAdapter {
    @Volatile var instance: Any? = null
    override fun getComponentKey() = key
    override fun getComponentImplementation(): Class<*> = Class.forName(impl, true, Plugins::class.java.classLoader)
    override fun getComponentInstance(): Any = instance ?: synchronized(this) {
        instance ?: Plugins.create(componentImplementation, owner).also { instance = it }
    }
}
