/*
 * Ties Connekt run configurations into the Run Dashboard. It claims only settings whose
 * configuration is a ConnektRunConfiguration. For each such configuration it finds the PSI element
 * the dashboard entry points at: the script's ktFile for a whole-file run, or the request
 * declaration at the stored coordinates for a single-declaration run.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.dashboard.RunDashboardCustomizer
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.DumbService
import com.intellij.psi.PsiElement
import io.belteria.connekt.intellij.script.getRequestDeclaration
import io.belteria.connekt.intellij.script.toConnektScript

class ConnektRunDashboardCustomizer : RunDashboardCustomizer() {

    override fun isApplicable(settings: RunnerAndConfigurationSettings, descriptor: RunContentDescriptor?): Boolean {
        return settings.configuration is ConnektRunConfiguration
    }

    override fun getPsiElement(configuration: RunConfiguration): PsiElement? {
        // During indexing (dumb mode) no element is resolved and null is returned, so the entry
        // has no PSI target until indexing ends.
        if (DumbService.isDumb(configuration.project)) {
            return null
        }
        // The cast throws ClassCastException for any other configuration type; isApplicable above
        // accepts only ConnektRunConfiguration settings.
        configuration as ConnektRunConfiguration
        val scriptVirtualFile = configuration.getScriptVirtualFile() ?: return null
        val connektScript = scriptVirtualFile.toConnektScript(configuration.project) ?: return null
        // If no declaration is found at the stored coordinates, the result is null rather than a
        // fallback to the whole file.
        return when (val strategy = configuration.runStrategy) {
            is ScriptRunStrategy.WholeFile -> connektScript.ktFile
            is ScriptRunStrategy.SingleDeclaration ->
                connektScript.getRequestDeclaration(strategy.coordinates)?.element
        }
    }
}
