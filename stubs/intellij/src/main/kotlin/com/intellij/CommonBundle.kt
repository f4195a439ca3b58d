// Stand-in for IntelliJ's CommonBundle: common button and title texts.
package com.intellij

object CommonBundle {
    @JvmStatic
    fun getErrorTitle(): String = "Error"
}
