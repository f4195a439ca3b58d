// Stand-in for IntelliJ's JarApplicationConfiguration: a Java application configuration with VM and program parameters.
package com.intellij.execution.jar

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.openapi.project.Project

abstract class JarApplicationConfiguration(project: Project, factory: ConfigurationFactory, name: String?) :
    LocatableConfigurationBase(project, factory, name), CommonJavaRunConfigurationParameters {
    override var vmParameters: String? = null
    override var programParameters: String? = null
    override var workingDirectory: String? = null
}
