// Stand-in for IntelliJ's HintManager and HintUtil: editor hints and hint labels, printed instead of shown.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor
import standin.Ui
import java.awt.Color
import javax.swing.JComponent
import javax.swing.JLabel

open class HintManager {
    open fun showErrorHint(editor: Editor, text: String) = Ui.show("hint (error): $text")

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance(): HintManager = instance
    }
}

object HintUtil {
    private fun label(text: String, color: Color): JComponent = JLabel(text).apply {
        background = color
        isOpaque = true
    }

    @JvmStatic
    fun createWarningLabel(text: String): JComponent = label(text, Color(0xF5E6C2))

    @JvmStatic
    fun createSuccessLabel(text: String): JComponent = label(text, Color(0xD6EFD1))
}
