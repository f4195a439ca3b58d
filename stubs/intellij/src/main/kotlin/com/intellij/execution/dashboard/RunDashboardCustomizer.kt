// Stand-in for IntelliJ's RunDashboardCustomizer: customizes a configuration's node in the Services view (here: where it navigates).
package com.intellij.execution.dashboard

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.psi.PsiElement

abstract class RunDashboardCustomizer {
    abstract fun isApplicable(settings: RunnerAndConfigurationSettings, descriptor: RunContentDescriptor?): Boolean

    open fun getPsiElement(configuration: RunConfiguration): PsiElement? = null

    companion object {
        val EP_NAME = ExtensionPointName<RunDashboardCustomizer>("com.intellij.runDashboardCustomizer")
    }
}
