/*
 * Defines the Connekt run configuration on top of the JAR application configuration. Its script
 * path, run strategy and environment live in a ConnektRunConfigurationOptions object, so they are
 * saved with the configuration. Validation checks the path first and then the strategy. A launch
 * builds a ConnektRunProfileState, and the search scope adds the script file to the project scope.
 * The suggested name comes from the script file name and the strategy, so both must be set before
 * a name is generated.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RuntimeConfigurationError
import com.intellij.execution.configurations.SearchScopeProvidingRunProfile
import com.intellij.execution.configurations.WithoutOwnBeforeRunSteps
import com.intellij.execution.jar.JarApplicationConfiguration
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.psi.search.GlobalSearchScope
import kotlin.io.path.nameWithoutExtension

class ConnektRunConfiguration(
    project: Project,
    factory: ConfigurationFactory,
    name: String?) :
    JarApplicationConfiguration(project, factory, name),
    WithoutOwnBeforeRunSteps,
    SearchScopeProvidingRunProfile {

    /**
     * Each of these three properties reads and writes the options object directly, so the
     * configuration itself holds no copy of the value.
     */
    var scriptFilePath
        get() = options.scriptFile
        set(value) { options.scriptFile = value }

    var runStrategy
        get() = options.runStrategy
        set(value) { options.runStrategy = value }

    var environment
        get() = options.environment
        set(value) { options.environment = value }

    override fun getState(executor: Executor, environment: ExecutionEnvironment): ConnektRunProfileState {
        return ConnektRunProfileState(this, environment)
    }

    override fun getConfigurationEditor(): ConnektSettingsEditor {
        return ConnektSettingsEditor()
    }

    /**
     * The blank check runs before the existence check, so an empty field gets its own message
     * instead of "Script not found".
     */
    override fun checkConfiguration() {
        if (scriptFilePath.isNullOrBlank()) {
            throw RuntimeConfigurationError("Script file must be specified")
        }

        if (!FileUtil.exists(scriptFilePath)) {
            throw RuntimeConfigurationError("Script not found")
        }

        runStrategy.checkSettings()
    }

    override fun getOptions(): ConnektRunConfigurationOptions {
        // The cast relies on getOptionsClass below, which names this class as the options type the
        // base creates.
        return super.getOptions() as ConnektRunConfigurationOptions
    }

    override fun getOptionsClass(): Class<out ConnektRunConfigurationOptions> {
        return ConnektRunConfigurationOptions::class.java
    }

    override fun getSearchScope(): GlobalSearchScope? {
        val scriptVirtualFile = getScriptVirtualFile()
            ?: return null

        val scriptFileScope: GlobalSearchScope =
            GlobalSearchScope.FilesScope.fileScope(project, scriptVirtualFile)

        // Uniting with the file scope keeps the script searchable even when it lies outside the
        // project and library scope.
        return GlobalSearchScope.allScope(project).uniteWith(scriptFileScope)
    }

    override fun suggestedName(): String? {
        val scriptFileNioPath = getScriptFileNioPath() ?: return null
        // Drops the ".connekt" left of the name, e.g. "users.connekt.kts" becomes "users.connekt"
        // and then "users", and "a.b.connekt.kts" gives "a.b".
        val fileNamePrefix = scriptFileNioPath.nameWithoutExtension.removeSuffix(".connekt")
        // For example, users.connekt.kts gives "<presentable name> | users" for a single
        // declaration and "All in users" for the whole file.
        return when (val strategy = this.runStrategy) {
            is ScriptRunStrategy.SingleDeclaration -> {
                "${strategy.coordinates.presentableName} | $fileNamePrefix"
            }
            ScriptRunStrategy.WholeFile -> {
                "All in $fileNamePrefix"
            }
        }
    }
}
