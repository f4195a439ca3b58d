/*
 * Builds the panel shown above a Connekt script editor: a left toolbar for request actions and a
 * right toolbar for help. Some actions are created directly and some are fetched from
 * ActionManager by id. Both toolbars are bound to the same editor component.
 */
package io.belteria.connekt.intellij.toolbar

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.util.ui.JBUI
import io.belteria.connekt.intellij.curl.ConvertToCurlAction
import io.belteria.connekt.intellij.env.ChooseEnvironmentAction
import io.belteria.connekt.intellij.examples.ConnektExamplesActionGroup
import io.belteria.connekt.intellij.inlay.ClearAllConnektVariablesAction
import io.belteria.connekt.intellij.k2.TroubleshootingGroup
import javax.swing.JPanel

internal class ConnektScriptEditorToolbarFactory(
    private val fileEditor: FileEditor
) {
    fun create(): JPanel {
        return JBUI.Panels.simplePanel()
            .addToLeft(createLeftToolbar().component)
            .addToRight(createRightToolbar().component)
    }

    private fun createLeftToolbar(): ActionToolbar {
        val requestGroup = DefaultActionGroup()
        // Looked up by id rather than constructed, so these entries must be registered action ids.
        requestGroup.addAction("connekt.add-request.group")
        requestGroup.addAction(ConvertToCurlAction())

        requestGroup.addSeparator()
        requestGroup.addAction(importRequestsGroup())

        requestGroup.addSeparator()

        // This id equals RunConnektFileAction.ID.
        requestGroup.addAction("connekt.run.file")
        requestGroup.addAction("connekt.EvaluatorSettings")
        requestGroup.addAction("connekt.BackgroundCompileStatus")
        requestGroup.add(ClearAllConnektVariablesAction())

        requestGroup.addSeparator()

        requestGroup.add(ChooseEnvironmentAction())

        return createToolbar(requestGroup)
    }

    private fun createRightToolbar(): ActionToolbar {
        val requestGroup = DefaultActionGroup()

        requestGroup.add(TroubleshootingGroup())
        requestGroup.addSeparator()

        requestGroup.addAction(ConnektExamplesActionGroup())

        return createToolbar(requestGroup)
    }

    private fun createToolbar(actionGroup: ActionGroup): ActionToolbar {
        val toolbar = ActionManager.getInstance().createActionToolbar(
            PLACE,
            actionGroup,
            true
        )
        // Setting the target component makes the actions read their data context, such as the file
        // and editor, from this editor rather than from whichever component has focus.
        toolbar.targetComponent = fileEditor.component
        return toolbar
    }

    // Adds a registered action looked up by its id
    private fun DefaultActionGroup.addAction(actionId: String) {
        // Uses the global ActionManager, so the registered instance is shared with every other
        // place that adds this id.
        val action = ActionManager.getInstance().getAction(actionId)
        add(action)
    }

    companion object {
        /**
         * Place string passed to every toolbar this factory creates.
         */
        const val PLACE = "Connekt editor toolbar"
    }
}
