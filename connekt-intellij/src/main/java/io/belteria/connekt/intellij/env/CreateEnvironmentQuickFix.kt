/*
 * Quick fix that adds a new environment to a script's existing environment file and selects it;
 * without such a file it shows an error dialog instead.
 */
package io.belteria.connekt.intellij.env

import com.intellij.CommonBundle
import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiFile

import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.script.environmentStorageAsFile
import io.belteria.connekt.intellij.script.toConnektScript

internal class CreateEnvironmentQuickFix: LocalQuickFix {
    override fun getFamilyName(): String = "Create environment..."

    override fun applyFix(
        project: Project,
        descriptor: ProblemDescriptor
    ) {
        val psiFile = descriptor.psiElement as? PsiFile ?: return
        val script = psiFile.toConnektScript() ?: return
        val envFile = script.environmentStorageAsFile() ?: run {
            Messages.showErrorDialog(project, "Environment file is not defined", CommonBundle.getErrorTitle())
            return
        }
        // Runs directly on the calling thread, unlike the create-file fix, and only a non-null
        // environment name changes the script's selection.
        envFile.runAddEnvironmentTemplate { envName ->
            if (envName != null) {
                script.envSelection = EnvSelection.Selected(envName)
            }
        }
    }
}
