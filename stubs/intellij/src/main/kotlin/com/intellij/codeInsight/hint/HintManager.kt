// Stand-in for IntelliJ's HintManager and HintUtil: editor hints and hint labels, printed instead of shown.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import standin.Ui
import javax.swing.JComponent
import javax.swing.JLabel

object HintManager {
    fun getInstance() = this

    fun showErrorHint(editor: Editor, text: String) = Ui.show("hint (error): $text")
}

object HintUtil {
    fun createWarningLabel(text: String): JComponent = JLabel(text)

    fun createSuccessLabel(text: String): JComponent = JLabel(text)
}
