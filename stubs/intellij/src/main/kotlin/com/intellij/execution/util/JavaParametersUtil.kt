// Stand-in for IntelliJ's JavaParametersUtil: copies a configuration's Java settings into JavaParameters.
package com.intellij.execution.util

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.JavaParameters

object JavaParametersUtil {
    @JvmStatic
    fun configureConfiguration(parameters: JavaParameters, configuration: CommonJavaRunConfigurationParameters) {
        parameters.vmParametersList.addParametersString(configuration.vmParameters)
        parameters.programParametersList.addParametersString(configuration.programParameters)
        configuration.workingDirectory?.takeIf { it.isNotBlank() }?.let { parameters.workingDirectory = it }
    }
}
