// Stand-in for IntelliJ's UI helpers (JBUI, JBDimension, UIUtil, StatusText): unscaled sizes and component lookups.
package com.intellij.util.ui

import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Component
import java.awt.Dimension
import java.awt.EventQueue
import javax.swing.JComponent
import javax.swing.SwingUtilities

/**
 * Sizes are kept as given, without the HiDPI scaling IntelliJ applies.
 */
class JBDimension(width: Int, height: Int) : Dimension(width, height)

class StatusText {
    var text: String = ""
}

object JBUI {
    object Panels {
        @JvmStatic
        fun simplePanel(): BorderLayoutPanel = BorderLayoutPanel()
    }
}

object UIUtil {
    @JvmStatic
    fun <T> findComponentOfType(parent: JComponent?, cls: Class<T>): T? {
        if (parent == null || cls.isInstance(parent)) return cls.cast(parent)
        for (c in parent.components) {
            if (c is JComponent) findComponentOfType(c, cls)?.let { return it }
        }
        return null
    }

    /**
     * Always false here, and markAsFocused below does nothing.
     */
    @JvmStatic
    fun isFocusAncestor(component: Component): Boolean = false

    @JvmStatic
    fun invokeLaterIfNeeded(runnable: Runnable) =
        if (EventQueue.isDispatchThread()) runnable.run() else SwingUtilities.invokeLater(runnable)

    @JvmStatic
    fun markAsFocused(component: JComponent, value: Boolean) {}
}
