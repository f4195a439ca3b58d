// Stand-in for IntelliJ's DialogPanel and ValidationInfo: a panel that applies, resets and validates the bindings of its cells.
package com.intellij.openapi.ui

import javax.swing.BoxLayout
import javax.swing.JPanel

class ValidationInfo(@JvmField val message: String)

class DialogPanel : JPanel() {
    internal val applyCallbacks = mutableListOf<() -> Unit>()
    internal val resetCallbacks = mutableListOf<() -> Unit>()
    internal val validations = mutableListOf<() -> ValidationInfo?>()

    init {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
    }

    fun apply() = applyCallbacks.forEach { it() }

    fun reset() = resetCallbacks.forEach { it() }

    fun validateAll(): List<ValidationInfo> = validations.mapNotNull { it() }
}
