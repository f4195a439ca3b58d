/*
 * Base action for toolbar buttons that insert one live template, chosen by a key, into the current
 * Connekt script.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.NlsActions
import io.belteria.connekt.intellij.action.getConnektScript
import io.belteria.connekt.intellij.action.hasWritableConnektScriptInContext
import io.belteria.connekt.intellij.template.ConnektLiveTemplateKeys
import io.belteria.connekt.intellij.template.runTemplate
import javax.swing.Icon

/**
 * Convenience action for toolbar buttons that insert particular live template into the editor
 */
open class ConnektLiveTemplateAction(
    @NlsActions.ActionText actionText: String,
    private val templateKey: String,
    icon: Icon? = null,
) : AnAction(actionText, null, icon) {

    /**
     * BGT makes update run on a background thread, so the context check must not touch UI-only
     * state.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    /**
     * The button is hidden, not just greyed out, unless the context check passes.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible =
            e.hasWritableConnektScriptInContext()
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The template is looked up before the script check, so if there is no script the template
        // is fetched but nothing is inserted.
        val template = ConnektLiveTemplateKeys.getConnektTemplate(templateKey)
        e.getConnektScript()?.let {
            it.runTemplate(template)
        }
    }
}
