// Stand-in for IntelliJ's JavaParametersUtil: copies a configuration's Java settings (the stand-in's configurations have none) into JavaParameters.
package com.intellij.execution.util

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.JavaParameters

object JavaParametersUtil {
    fun configureConfiguration(parameters: JavaParameters, configuration: CommonJavaRunConfigurationParameters) {}
}
