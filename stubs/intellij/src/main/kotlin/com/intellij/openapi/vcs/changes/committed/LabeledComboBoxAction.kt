// Stand-in for IntelliJ's LabeledComboBoxAction: a combo-box action shown after a label.
package com.intellij.openapi.vcs.changes.committed

import com.intellij.openapi.actionSystem.ex.ComboBoxAction

abstract class LabeledComboBoxAction protected constructor(val label: String) : ComboBoxAction()
