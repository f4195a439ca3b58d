// Stand-in IDE: the project's run configurations (RunManager), kept in memory.
package standin.run

import com.intellij.execution.RunManagerEx
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList

class RunManagerImpl(private val project: Project) : RunManagerEx() {
    private val settings = CopyOnWriteArrayList<RunnerAndConfigurationSettings>()
    private var selected: RunnerAndConfigurationSettings? = null

    private val publisher get() = project.messageBus.syncPublisher(RunManagerListener.TOPIC)

    override fun createConfiguration(name: String, factory: ConfigurationFactory): RunnerAndConfigurationSettings {
        val configuration = factory.createTemplateConfiguration(project)
        configuration.name = name
        return Settings(configuration, factory)
    }

    /**
     * Unlike the IDE's RunManagerImpl, adding a configuration publishes no runConfigurationAdded
     * event to RunManagerListener; setSelectedConfiguration is the only method here that publishes
     * to that topic.
     */
    override fun addConfiguration(settings: RunnerAndConfigurationSettings) {
        if (settings in this.settings) return
        this.settings += settings
        // Like the IDE, only the five most recent temporary configurations are kept.
        this.settings.removeAll(this.settings.filter { it.isTemporary }.dropLast(5).filter { it != selected })
    }

    override fun getAllSettings(): List<RunnerAndConfigurationSettings> = settings.toList()

    override fun getSelectedConfiguration(): RunnerAndConfigurationSettings? = selected

    override fun setSelectedConfiguration(settings: RunnerAndConfigurationSettings?) {
        if (settings == selected) return
        selected = settings
        publisher.runConfigurationSelected(settings)
    }

    override fun findConfigurationByName(name: String?): RunnerAndConfigurationSettings? = settings.firstOrNull { it.name == name }

    override fun setTemporaryConfiguration(settings: RunnerAndConfigurationSettings) {
        settings.isTemporary = true
        addConfiguration(settings)
        selectedConfiguration = settings
    }

    private class Settings(override val configuration: RunConfiguration, override val factory: ConfigurationFactory) : RunnerAndConfigurationSettings {
        override val type: ConfigurationType get() = factory.getType()
        override var name: String
            get() = configuration.name
            set(value) = configuration.setName(value)
        override var isTemporary = false
    }
}
