/*
 * Registers the Connekt run configuration type under the id "connekt" with a lazily loaded icon.
 * New configurations start from a template named "Connekt Script" that uses the same options class
 * as the configuration.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.configurations.SimpleConfigurationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NotNullLazyValue

import io.belteria.connekt.intellij.ConnektIcons

class ConnektRunConfigurationType: SimpleConfigurationType(
    "connekt",
    "Connekt script",
    "Run Connekt script",
    NotNullLazyValue.createValue { ConnektIcons.CONNEKT_SCRIPT_ICON }
) {
    override fun createTemplateConfiguration(project: Project): ConnektRunConfiguration {
        return ConnektRunConfiguration(project, this, "Connekt Script")
    }

    override fun getOptionsClass(): Class<out ConnektRunConfigurationOptions> { return ConnektRunConfigurationOptions::class.java }
}
