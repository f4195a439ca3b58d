// Stand-in for IntelliJ's BaseJavaApplicationCommandLineState: the command-line state of a Java application configuration.
package com.intellij.execution.application

import com.intellij.execution.CommonJavaRunConfigurationParameters
import com.intellij.execution.configurations.JavaCommandLineState
import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RunConfigurationBase
import com.intellij.execution.runners.ExecutionEnvironment

abstract class BaseJavaApplicationCommandLineState<T>(environment: ExecutionEnvironment, protected val myConfiguration: T) :
    JavaCommandLineState(environment) where T : RunConfigurationBase, T : CommonJavaRunConfigurationParameters {

    /** Where run configuration extensions would adjust the parameters; the stand-in IDE has none. */
    protected fun setupJavaParameters(params: JavaParameters) {}
}
