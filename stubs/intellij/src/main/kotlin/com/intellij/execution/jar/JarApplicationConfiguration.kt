// Stand-in for IntelliJ's JarApplicationConfiguration: a Java application configuration (the base of Connekt's).
package com.intellij.execution.jar

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.LocatableConfigurationBase
import com.intellij.openapi.project.Project

abstract class JarApplicationConfiguration(project: Project, factory: ConfigurationFactory, name: String?) :
    LocatableConfigurationBase(project, factory, name), CommonJavaRunConfigurationParameters
