// Stand-in for IntelliJ's IconLoader: gives a blank icon named after the requested path.
package com.intellij.openapi.util

import standin.ui.NamedIcon
import javax.swing.Icon

object IconLoader {
    @JvmStatic
    fun getIcon(path: String, aClass: Class<*>): Icon = NamedIcon(path)
}
