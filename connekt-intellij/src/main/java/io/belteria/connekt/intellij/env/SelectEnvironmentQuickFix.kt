/*
 * A quick fix that sets the environment selection of the script holding the flagged element to the
 * environment given at construction, reaching the script through toConnektScript.
 */
package io.belteria.connekt.intellij.env

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.project.Project
import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.script.toConnektScript

internal class SelectEnvironmentQuickFix(private val environment: String) : LocalQuickFix {

    override fun getName() = "Select '$environment'"

    override fun getFamilyName() = "Select environment"

    /**
     * The fix runs outside a write action, so envSelection is set without one held.
     */
    override fun startInWriteAction(): Boolean = false

    override fun applyFix(
        project: Project, descriptor: ProblemDescriptor
    ) {
        val psiFile = descriptor.psiElement.containingFile
        // If the file does not convert to a Connekt script, the ?. call skips the assignment and
        // nothing changes.
        psiFile.toConnektScript()?.envSelection = EnvSelection.Selected(environment)
    }
}
