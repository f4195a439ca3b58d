/*
 * Warns about Connekt script properties delegated to an environment store when the script's
 * environment selection cannot supply them. The visitor checks each property whose delegate
 * expression the Kotlin analysis API types as an EnvironmentStore subtype, then lets the script's
 * envSelection decide the outcome. With no selection, it puts a file-level warning on the script.
 * That warning offers one select fix per stored environment plus a create fix, or, when there is
 * no storage and a registry flag is on, a create-file fix. With an environment selected, a
 * property whose name is missing from that environment's keys is flagged.
 */
package io.belteria.connekt.intellij.env

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.util.registry.Registry
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile

import io.belteria.connekt.intellij.script.ConnektScript
import io.belteria.connekt.intellij.script.EnvSelection
import io.belteria.connekt.intellij.script.environmentStorage
import io.belteria.connekt.intellij.script.findEnvironment
import io.belteria.connekt.intellij.script.isConnektFile
import io.belteria.connekt.intellij.script.toConnektScript

import org.jetbrains.kotlin.analysis.api.analyze
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.psi.KtProperty
import org.jetbrains.kotlin.psi.KtPropertyDelegate
import org.jetbrains.kotlin.psi.KtVisitorVoid

class ConnektEnvironmentInspection: LocalInspectionTool() {
    /**
     * Only Connekt script files get this inspection, so the visitor never runs on other files.
     */
    override fun isAvailableForFile(file: PsiFile) = file.isConnektFile()

    override fun buildVisitor(
        holder: ProblemsHolder,
        isOnTheFly: Boolean
    ): PsiElementVisitor {
        return object : KtVisitorVoid() {
            override fun visitProperty(property: KtProperty) {
                val delegate = property.delegate
                // Properties without a delegate, or whose delegate is not an environment store,
                // are ignored.
                if (delegate != null && delegate.isEnvDelegate()) {
                    val script = delegate.containingFile.toConnektScript() ?: return
                    val envSelection = script.envSelection
                    // The None case reports on the whole file, so it is registered again for every
                    // env-delegated property in it.
                    when (envSelection) {
                        is EnvSelection.None -> registerNonSelectedEnvProblem(script, delegate.containingFile)
                        is EnvSelection.SelectBeforeStart -> {}
                        is EnvSelection.Selected -> {
                            val propertyName = property.name ?: return
                            // A missing storage or an unknown environment name gives null, and
                            // then no warning is raised; e.g. selected 'dev' with keys {host}
                            // flags a property named port as 'dev.port'.
                            val environment = script.environmentStorage()?.let {
                                it.findEnvironment(envSelection.name)
                            }
                            if (environment != null && !environment.keys.contains(propertyName)) {
                                holder.registerProblem(
                                    property,
                                    "Environment variable '${envSelection.name}.$propertyName' is not defined",
                                    ProblemHighlightType.WARNING
                                )
                            }
                        }
                    }
                }
            }

            private fun registerNonSelectedEnvProblem(connektScript: ConnektScript, psiFile: PsiFile) {
               val storage = connektScript.environmentStorage()
               if (storage != null) {
                   val environments = storage.environments()
                   // Each stored environment becomes its own quick fix, followed by one that
                   // creates a new environment.
                   val selectEnvironmentQuickFixes = environments.map { SelectEnvironmentQuickFix(it.name) }
                   val quickFixes = selectEnvironmentQuickFixes + CreateEnvironmentQuickFix()
                   holder.registerProblem(psiFile, "No environment selected", ProblemHighlightType.WARNING, *quickFixes.toTypedArray())
               } else {
                   if (Registry.`is`("connekt.no.env.file.inspection")) {
                       holder.registerProblem(psiFile, "Environment file is not present", ProblemHighlightType.WARNING, CreateEnvFileQuickFix())
                   }
               }
            }
        }
    }
}

/**
 * Resolves the delegate expression's type inside an analysis session; a delegate with no
 * expression or with no resolved type yields false.
 */
private fun KtPropertyDelegate.isEnvDelegate(): Boolean {
    val expression = this.expression ?: return false
    return analyze(expression) {
        val environmentStoreClassId = ClassId.topLevel(FqName("io.belteria.connekt.context.EnvironmentStore"))
        val expressionType = expression.expressionType
        expressionType != null && expressionType.isSubtypeOf(environmentStoreClassId)
    }
}
