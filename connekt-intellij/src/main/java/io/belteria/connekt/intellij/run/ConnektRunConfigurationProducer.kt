/*
 * Creates and recognizes Connekt run configurations from the editor context. Both entry points
 * resolve the PSI element to its Connekt script and look for a request declaration at that
 * element. They pick a single-declaration strategy when one is found and the whole file otherwise.
 * Setup writes the script's absolute path, environment and strategy into the configuration, and
 * the match check compares the same three values, so both must derive them the same way.
 */
package io.belteria.connekt.intellij.run

import com.intellij.execution.actions.ConfigurationContext
import com.intellij.execution.actions.ConfigurationFromContext
import com.intellij.execution.actions.LazyRunConfigurationProducer
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore

import io.belteria.connekt.intellij.script.ConnektRequestDeclaration
import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.getCoordinates
import io.belteria.connekt.intellij.script.path
import io.belteria.connekt.intellij.script.parseConnektRequestDeclaration
import io.belteria.connekt.intellij.script.toConnektScript
import kotlin.io.path.absolutePathString

class ConnektRunConfigurationProducer : LazyRunConfigurationProducer<ConnektRunConfiguration>() {
    override fun setupConfigurationFromContext(
        configuration: ConnektRunConfiguration,
        context: ConfigurationContext,
        sourceElement: Ref<PsiElement>
    ): Boolean {
        // Returning false here leaves the configuration untouched, so no configuration is offered
        // for elements outside a Connekt script.
        val psiElement = sourceElement.get()
            ?: return false

        val scriptFile = containingConnektScript(psiElement)
            ?: return false

        val requestDeclaration = psiElement.parseConnektRequestDeclaration()

        configuration.scriptFilePath = scriptFile.path.absolutePathString()
        configuration.environment = scriptFile.environmentName
        configuration.runStrategy = calcRunStrategy(scriptFile, requestDeclaration)

        // The name is generated last because suggestedName reads the script path and run strategy
        // that are set just above.
        configuration.setGeneratedName()

        return true
    }

    override fun isConfigurationFromContext(
        configuration: ConnektRunConfiguration,
        context: ConfigurationContext
    ): Boolean {
        val psiElement = context.location?.psiElement
            ?: return false

        val scriptFile = containingConnektScript(psiElement)
            ?: return false

        val requestDeclaration = psiElement.parseConnektRequestDeclaration()
        val runStrategy = calcRunStrategy(scriptFile, requestDeclaration)

        return with (configuration) {
            this.runStrategy == runStrategy &&
                    this.scriptFilePath == scriptFile.path.absolutePathString() &&
                    this.environment == scriptFile.environmentName
        }
    }

    private fun calcRunStrategy(scriptFile: ConnektScript, requestDeclaration: ConnektRequestDeclaration?) = if (requestDeclaration != null) {
        ScriptRunStrategy.SingleDeclaration(requestDeclaration.getCoordinates(scriptFile))
    } else {
        ScriptRunStrategy.WholeFile
    }

    /**
     * Returning true unconditionally makes this configuration win over any other producer's
     * configuration for the same context.
     */
    override fun shouldReplace(self: ConfigurationFromContext, other: ConfigurationFromContext): Boolean = true

    override fun getConfigurationFactory(): ConnektRunConfigurationType = connektRunConfigurationType()

    private fun containingConnektScript(psiElement: PsiElement): ConnektScript? {
        // Gives null when the element has no backing virtual file.
        return PsiUtilCore.getVirtualFile(psiElement)?.toConnektScript(psiElement.project)
    }
}
