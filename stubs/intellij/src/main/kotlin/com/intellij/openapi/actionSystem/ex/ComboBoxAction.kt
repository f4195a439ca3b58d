// Stand-in for IntelliJ's ComboBoxAction: a toolbar combo box; performing it opens its popup group (printed by the stand-in IDE).
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import standin.ui.Popups
import javax.swing.JButton
import javax.swing.JComponent

abstract class ComboBoxAction protected constructor() : AnAction() {
    protected abstract fun createPopupActionGroup(button: JComponent, dataContext: DataContext): ActionGroup

    protected open fun shouldShowDisabledActions(): Boolean = false

    override fun actionPerformed(e: AnActionEvent) {
        val group = createPopupActionGroup(JButton(e.presentation.text), e.dataContext)
        Popups.show(group, e.dataContext)
    }
}
