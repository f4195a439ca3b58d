// Stand-in IDE: the project's Kotlin script definitions, gathered from the scriptDefinitionsProvider and scriptDefinitionsSource extensions.
package standin.kotlin

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.psi.PsiFile
import java.io.File
import java.net.URLClassLoader
import java.util.concurrent.ConcurrentHashMap
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.ScriptEvaluationConfiguration
import kotlin.script.experimental.api.baseClass
import kotlin.script.experimental.api.defaultImports
import kotlin.script.experimental.api.dependencies
import kotlin.script.experimental.host.FileScriptSource
import kotlin.script.experimental.host.configurationDependencies
import kotlin.script.experimental.intellij.ScriptDefinitionsProvider
import kotlin.script.experimental.jvm.JvmDependency
import kotlin.script.experimental.jvm.defaultJvmScriptingHostConfiguration
import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginMode
import org.jetbrains.kotlin.idea.base.plugin.KotlinPluginModeProvider
import org.jetbrains.kotlin.idea.core.script.k2.ScriptDefinitionPersistentSettings
import org.jetbrains.kotlin.idea.core.script.k2.ScriptDefinitionSetting
import org.jetbrains.kotlin.idea.core.script.loadDefinitionsFromTemplates
import org.jetbrains.kotlin.idea.core.script.settings.KotlinScriptingSettings
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinition
import org.jetbrains.kotlin.scripting.definitions.ScriptDefinitionsSource

/** What analysis of a script needs from its definition: the classes of its classpath and its script class. */
class ScriptContext(val loader: ClassLoader, val scriptClass: Class<*>?, val defaultImports: List<String>)

@Service(Service.Level.PROJECT)
class ScriptDefinitions(private val project: Project) {
    @Volatile private var cached: List<ScriptDefinition>? = null
    private var reloading = false
    private var again = false
    private val contexts = ConcurrentHashMap<ScriptDefinition, ScriptContext>()

    /** In priority order: the first whose template accepts a file is its definition. */
    val definitions: List<ScriptDefinition> get() = cached ?: reload()

    /** A reload asked for while reloading (a source reloading from its definitions getter) runs once this one is done. */
    @Synchronized
    fun reload(): List<ScriptDefinition> {
        if (reloading) return cached.orEmpty().also { again = true }
        reloading = true
        try {
            var rounds = 0
            do {
                again = false
                cached = collect()
                contexts.clear()
            } while (again && ++rounds < 3)
        } finally {
            reloading = false
        }
        return cached!!
    }

    private fun collect(): List<ScriptDefinition> {
        val fromProviders = ScriptDefinitionsProvider.EP_NAME.extensionList.flatMap { p ->
            runCatching { fromProvider(p) }.onFailure { log.warn("Script definitions provider ${p.id} failed", it) }.getOrDefault(emptyList())
        }
        val fromSources = SOURCES.getExtensions(project).flatMap { s ->
            runCatching { s.definitions.toList() }.onFailure { log.warn("Script definitions source ${s.javaClass.name} failed", it) }
                .getOrDefault(emptyList()).onEach { it.putUserData(ORIGIN, "source ${s.javaClass.name}") }
        }
        val k1 = KotlinScriptingSettings.getInstance(project)
        val byOrder = (fromProviders + fromSources).sortedBy { k1.getScriptDefinitionOrder(it) ?: it.order }
        if (KotlinPluginModeProvider.currentPluginMode == KotlinPluginMode.K1) return byOrder
        // K2: the order of the persistent settings is the priority; new definitions join at the end.
        val k2 = ScriptDefinitionPersistentSettings.getInstance(project)
        val added = byOrder.map { it.definitionId }.distinct().filter { id -> k2.state.settings.none { it.definitionId == id } }
        if (added.isNotEmpty()) k2.setSettings(k2.state.settings + added.map { ScriptDefinitionSetting(it) })
        val settings = k2.state.settings.map { it.definitionId }
        return byOrder.filter { it.definitionId in settings }.sortedBy { settings.indexOf(it.definitionId) }
    }

    private fun fromProvider(p: ScriptDefinitionsProvider): List<ScriptDefinition> {
        val host = defaultJvmScriptingHostConfiguration
        val loaded = loadDefinitionsFromTemplates(p.getDefinitionClasses().toList(), p.getDefinitionsClassPath().toList(), host)
        val provided = p.provideDefinitions(host, loaded.map { kotlin.script.experimental.host.ScriptDefinition(it.compilationConfiguration, it.evaluationConfiguration ?: ScriptEvaluationConfiguration()) })
        return provided.mapIndexed { i, d ->
            ScriptDefinition.FromNewDefinition(loaded.getOrNull(i)?.hostConfiguration ?: host, d, emptyList())
                .apply { putUserData(ORIGIN, "provider ${p.id}") }
        }
    }

    fun contextFor(file: PsiFile): ScriptContext? {
        val source = FileScriptSource(File(file.originalFile.virtualFile?.path ?: file.name))
        val definition = definitions.firstOrNull { runCatching { it.isScript(source) }.getOrDefault(false) } ?: return null
        return contexts.getOrPut(definition) {
            val loader = classLoader(classpath(definition))
            val configuration = definition.compilationConfiguration
            val base = configuration[ScriptCompilationConfiguration.baseClass]?.typeName ?: definition.baseClassType.typeName
            ScriptContext(loader, runCatching { Class.forName(base, false, loader) }.getOrNull(), configuration[ScriptCompilationConfiguration.defaultImports].orEmpty())
        }
    }

    companion object {
        val log = Logger.getInstance(ScriptDefinitions::class.java)
        val ORIGIN = Key.create<String>("standin.script.definition.origin")
        private val SOURCES = ProjectExtensionPointName<ScriptDefinitionsSource>("org.jetbrains.kotlin.scriptDefinitionsSource")
        private val loaders = ConcurrentHashMap<List<File>, ClassLoader>()

        fun getInstance(project: Project): ScriptDefinitions = project.service()

        /** One class loader per jar list, over the host's classes. */
        fun classLoader(classpath: List<File>): ClassLoader = loaders.getOrPut(classpath) {
            URLClassLoader(classpath.map { it.toURI().toURL() }.toTypedArray(), ScriptDefinitions::class.java.classLoader)
        }

        fun classpath(definition: ScriptDefinition): List<File> =
            (definition.hostConfiguration[kotlin.script.experimental.host.ScriptingHostConfiguration.configurationDependencies].orEmpty() +
                definition.compilationConfiguration[ScriptCompilationConfiguration.dependencies].orEmpty())
                .filterIsInstance<JvmDependency>().flatMap { it.classpath }.distinct()
    }
}
