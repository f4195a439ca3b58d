/*
 * Reflects one script's background compile state in the action's text and icon. update reads the
 * current value of the file caller's state flow, and shows the action only for a Connekt script
 * while background compilation is on. actionPerformed reads the state again, opens the result
 * dialog once a compile is complete, and otherwise schedules a compile at once.
 */
package io.belteria.connekt.intellij.daemon

import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.run.evaluator.ConnektEvaluatorSettings
import io.belteria.connekt.intellij.script.virtualFile
import kotlin.time.Duration

/**
 * Shows the state of the script's background compilation; a click opens the last compile's output,
 * or compiles now when there is none yet.
 */
internal class ConnektBackgroundCompileStatusAction : AnAction() {

    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val script = e.getConnektScript()
        e.presentation.isEnabledAndVisible =
            script != null && ConnektEvaluatorSettings.getInstance().state.backgroundCompilation
        if (script == null) return

        val state = ConnektBackgroundCompilations.getInstance(script.project).callerFor(script.virtualFile).stateFlow.value
        // A failure is either a thrown error, where getOrNull gives null and null != 0, or a
        // non-zero exit code; only exit code 0 counts as success.
        val failed = state is CompilationState.Complete && state.result.getOrNull()?.exitValue != 0
        e.presentation.text = when (state) {
            CompilationState.Idle -> "Not compiled yet"
            is CompilationState.StandingBy, is CompilationState.Compiling -> "Compiling..."
            is CompilationState.Complete -> if (failed) "Compilation failed" else "Compiled"
        }
        // The failure check comes first, so a failed compile never gets the OK icon; Idle,
        // StandingBy and Compiling share the step icon.
        e.presentation.icon = when {
            failed -> AllIcons.General.Error
            state is CompilationState.Complete -> AllIcons.General.InspectionsOK
            else -> AllIcons.Process.Step_1
        }
    }

    override fun actionPerformed(e: AnActionEvent) {
        val script = e.getConnektScript() ?: return
        val caller = ConnektBackgroundCompilations.getInstance(script.project).callerFor(script.virtualFile)
        val state = caller.stateFlow.value
        if (state is CompilationState.Complete) {
            // OK in the dialog compiles the script again.
            CompilationStateDialog(state.result) { caller.schedule(Duration.ZERO) }.show()
        } else {
            // Duration.ZERO skips the edit debounce.
            caller.schedule(Duration.ZERO)
        }
    }
}
