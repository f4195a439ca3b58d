// Stand-in for IntelliJ's SettingsEditor (a component that edits settings, reset from and applied to them) and ConfigurationException.
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import javax.swing.JComponent

open class ConfigurationException(message: String?) : Exception(message)

abstract class SettingsEditor<Settings> : Disposable {
    private val editor: JComponent by lazy { createEditor() }

    protected abstract fun resetEditorFrom(s: Settings)

    @Throws(ConfigurationException::class)
    protected abstract fun applyEditorTo(s: Settings)

    protected abstract fun createEditor(): JComponent

    fun getComponent(): JComponent = editor

    fun resetFrom(s: Settings) {
        editor
        resetEditorFrom(s)
    }

    @Throws(ConfigurationException::class)
    fun applyTo(s: Settings) = applyEditorTo(s)

    override fun dispose() {}
}
