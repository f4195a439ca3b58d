package io.belteria.connekt.intellij.action

import com.intellij.openapi.actionSystem.AnActionEvent
import com.maddyhome.idea.copyright.actions.GenerateCopyrightAction

class ConnektGenerateCopyrightAction() : GenerateCopyrightAction() {

    override fun update(e: AnActionEvent) {
        if (e.getConnektScript() != null) {
            e.presentation.isVisible = false
        } else {
            super.update(e)
        }
    }

}
