// Stand-in for IntelliJ's ComponentPredicate and ValidationInfoBuilder of the UI DSL.
package com.intellij.ui.layout

import com.intellij.openapi.ui.ValidationInfo

abstract class ComponentPredicate : () -> Boolean {
    abstract fun addListener(listener: (Boolean) -> Unit)
}

class ValidationInfoBuilder {
    fun error(message: String): ValidationInfo = ValidationInfo(message)
}
