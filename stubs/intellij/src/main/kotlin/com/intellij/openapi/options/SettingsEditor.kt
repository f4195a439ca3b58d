// Stand-in for IntelliJ's SettingsEditor (a component that edits settings, reset from and applied to them) and ConfigurationException.
package com.intellij.openapi.options

import javax.swing.JComponent

open class ConfigurationException(message: String?) : Exception(message)

abstract class SettingsEditor<Settings> {
    private val editor: JComponent by lazy { createEditor() }

    protected abstract fun resetEditorFrom(s: Settings)

    protected abstract fun applyEditorTo(s: Settings)

    protected abstract fun createEditor(): JComponent

    fun getComponent(): JComponent = editor

    fun resetFrom(s: Settings) = resetEditorFrom(s)

    fun applyTo(s: Settings) = applyEditorTo(s)
}
