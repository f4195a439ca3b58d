/*
 * Quick fix that creates an environment file for a Connekt script, then lets the user add an
 * environment to it and selects that environment.
 */
package io.belteria.connekt.intellij.env

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

import io.belteria.connekt.intellij.ConnektCoroutineScopeService
import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.script.createEnvironmentFile
import io.belteria.connekt.intellij.script.toConnektScript

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CreateEnvFileQuickFix: LocalQuickFix {
    override fun getFamilyName(): String = "Create environment file..."

    override fun applyFix(
        project: Project,
        descriptor: ProblemDescriptor
    ) {
        // The problem is registered on the whole file, so any other element means there is nothing
        // to fix.
        val psiFile = descriptor.psiElement as? PsiFile ?: return
        val script = psiFile.toConnektScript() ?: return

        // File creation runs inside a write action in the plugin's coroutine scope, and the
        // template step is then switched to the EDT because it is UI work.
        ConnektCoroutineScopeService.coroutineScope.launch {
            val envFile = writeAction {
                script.createEnvironmentFile()
            }
            withContext(Dispatchers.EDT) {
                envFile.runAddEnvironmentTemplate { envName ->
                    if (envName != null) {
                        script.envSelection = EnvSelection.Selected(envName)
                    }
                }
            }
        }

    }
}
