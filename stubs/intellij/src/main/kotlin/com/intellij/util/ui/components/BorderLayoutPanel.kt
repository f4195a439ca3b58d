// Stand-in for IntelliJ's BorderLayoutPanel: a JPanel with a BorderLayout and chained add methods.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

class BorderLayoutPanel : JPanel(BorderLayout()) {
    fun addToLeft(component: Component): BorderLayoutPanel = also { add(component, BorderLayout.WEST) }
    fun addToRight(component: Component): BorderLayoutPanel = also { add(component, BorderLayout.EAST) }
}
